/*
 * Builds JSON chat-completion requests for scripted resident lines, conversation plans and batches
 * of activity choices, runs them on two single-thread executors, and validates each reply before
 * passing it to a callback. Callers get an answer at once, either a local fallback reply or a
 * boolean saying whether work was queued. The queued job later checks a generation counter, the
 * ticket's cancel flag and a lifetime, so calling setEnabled or close makes pending work drop its
 * result. A shared attempt counter over a five-minute window and a four-second spacing for ambient
 * lines limit network calls, and activity batches stop early so player turns keep some room.
 * Responses pass size, nesting and shape checks before any value is used, and failure text is left
 * on the Ticket.
 */
package ru.daltezo.walk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Optionally asks DeepSeek for NPC lines, conversation plans and activity choices. */
final class NpcDialogue implements AutoCloseable {
    /**
     * Called once per network attempt; a null or empty result makes complete record a failure and
     * skip the request.
     */
    interface KeySource { String load(); }
    /**
     * The test-facing constructor wraps this so it runs only when the job is still current just
     * before sending.
     */
    interface Transport { String complete(String key, byte[] body) throws IOException; }
    /**
     * All lifetimes, spacings and the attempt window are measured as differences of these
     * readings.
     */
    interface Clock { long nanoTime(); }
    interface Callback { void onReply(Reply reply); }
    /**
     * Shared between the caller and a worker thread, so both fields are volatile. The cancel flag
     * is checked at enqueue, before a queued turn runs, and in every currency check. failure holds
     * the latest user-facing message, and a successful plan resets it to null.
     */
    static final class Ticket {
        private volatile boolean cancelled;
        volatile String failure;
        void cancel() { cancelled = true; }
    }
    /**
     * Receives null when both plan attempts fail but the turn is still current.
     */
    interface PlanCallback { void onPlan(NpcAgent.Plan plan); }
    /** Predefined district residents with their routines and manners. */
    enum Actor {
        MIRA("Мира", "Гуляю вдоль Матисова канала и всегда слежу за ветром.", "Спокойная и внимательная.", "Привет."),
        LEV("Лев", "Обычно жду знакомого у западной скамьи у южного входа.", "Отвечает коротко, сухой юмор.", "Привет. Ты по делу?"),
        LADA("Лада", "В галерее первого этажа всё время замечаю новые вывески.", "Общительная и точная.", "Привет! Тебя тоже кто-то здесь ждёт?"),
        SEVA("Сева", "У велостоек Плазы проверяю тормоза.", "Дружелюбный, любит простые сравнения.", "Здорово. Чего хотел?"),
        NIKA("Ника", "Запоминаю пандусы второго этажа Плазы.", "Любопытная, иногда уточняет одним вопросом.", "Привет! Ты в этом районе давно?"),
        BORIS("Борис", "На парковке Плазы ориентируюсь по фонарям.", "Короткие, обстоятельные фразы.", "Здравствуй. Что случилось?"),
        TAMARA("Тамара", "Сверяю расписание на Катерников.", "Деловитая, считает минуты.", "Добрый день. У меня пара минут."),
        RINAT("Ринат", "Забираю кофе у Плазы и жду, пока остынет.", "Объясняет мелкие дела как логист.", "Привет. Кофе ещё горячий, слушаю."),
        ZHANNA("Жанна", "За хлебом хожу в Хлебник.", "Прямая и щедрая.", "Привет, заходи в разговор."),
        PASHA("Паша", "Бегаю кругами по дорожкам парка.", "Короткие фразы, будто переводит дух.", "Привет! Погоди, отдышусь."),
        OLESYA("Олеся", "Часто прохожу под крытым проездом на Трибуца.", "Практичная, говорит с невозмутимым юмором.", "Привет. Спрашивай."),
        TIKHON("Тихон", "В обед выхожу к деловому центру на Петергофском.", "Неспешные короткие реплики.", "Добрый день. Я как раз вышел передохнуть."),
        ZOYA("Зоя", "По дороге домой здороваюсь со всем двором на Черокова.", "Общительная, говорит о людях и бытовых мелочах.", "Привет! Давненько тебя не видела.");

        /**
         * Cached once so that forIndex does not copy the values array on every call.
         */
        private static final Actor[] CAST = values();

        private final String fictionalName;
        final String routine;
        private final String manner;
        final String greeting;

        Actor(String fictionalName, String routine, String manner, String greeting) {
            this.fictionalName = fictionalName;
            this.routine = routine;
            this.manner = manner;
            this.greeting = greeting;
        }

        String displayName() { return fictionalName; }

        /**
         * Maps any int, including a negative one, onto the cast. For example, 14 % 13 = 1 gives
         * LEV, and -1 % 13 = -1 becomes slot 12, which gives ZOYA.
         */
        static Actor forIndex(int index) {
            int slot = index % CAST.length;
            return CAST[slot < 0 ? CAST.length + slot : slot];
        }
    }
    /**
     * Each event has a description sent to the model, a fixed set of allowed lines, and a local
     * reply built from the first of those lines.
     */
    enum Event {
        APPROACH("герой подошёл", Emotion.CALM, Intent.IDLE,
                "Добрый день!", "Привет.", "Здравствуйте."),
        BUMP("герой случайно задел прохожего", Emotion.SHOCK, Intent.STARTLE,
                "Ой! Осторожнее.", "Осторожно!", "Ой, смотрите куда идёте."),
        STARTLE("Денис резко пробежал рядом", Emotion.SHOCK, Intent.RETREAT,
                "Что это было?", "Напугал.", "Ой, чуть не столкнулись!"),
        DANGER("выживший уже выбрал путь подальше от опасности", Emotion.FEAR, Intent.FLEE,
                "Они рядом! Уходим!", "Сюда! Быстрее!", "Уходим отсюда."),
        DANGER_RETREAT("выживший резко отступает от угрозы", Emotion.SHOCK, Intent.RETREAT,
                "Назад, он рядом!", "Отойди, осторожно!", "Слишком близко! Назад."),
        DANGER_WARN("выживший остановился и предупреждает об угрозе", Emotion.FEAR, Intent.WARN,
                "Стой. Слышишь?", "Тихо. Там кто-то есть.", "Осторожно, он рядом."),
        SHELTER("выживший дошёл до точки вне поля зрения соперников", Emotion.CALM, Intent.IDLE,
                "Пока нас не видно.", "Здесь можно перевести дух.", "Постой. Кажется, нас не видно."),
        RECOVER("выживший успокаивается и возвращается", Emotion.CALM, Intent.IDLE,
                "Кажется, всё спокойно.", "Кажется, можно идти.", "Они ушли?");

        private final String description;
        private final String[] lines;
        private final Reply local;

        Event(String description, Emotion emotion, Intent intent, String... lines) {
            this.description = description;
            this.lines = lines;
            // This first-line reply is what fallback returns, and its emotion and intent define
            // what permits will accept.
            this.local = new Reply(lines[0], emotion, intent);
        }

        /**
         * A remote reply is accepted only if its intent matches exactly, its line is one of the
         * event's lines verbatim, and it is calm exactly when the event is calm. FEAR and SHOCK
         * are treated as interchangeable here, matching the two-value emotion enum that
         * requestBody offers. For example, DANGER (FEAR, FLEE) accepts "Сюда! Быстрее!" with SHOCK
         * but rejects the same line with CALM.
         */
        boolean permits(Reply reply) {
            if (reply == null || reply.intent != local.intent
                    || (reply.emotion == Emotion.CALM) != (local.emotion == Emotion.CALM)) return false;
            for (String line : lines) if (line.equals(reply.line)) return true;
            return false;
        }
    }

    /**
     * The constructor is private, so instances come only from Event's local replies and from
     * parseReply.
     */
    static final class Reply {
        final String line;
        final Emotion emotion;
        final Intent intent;
        private Reply(String line, Emotion emotion, Intent intent) {
            this.line = line;
            this.emotion = emotion;
            this.intent = intent;
        }
    }

    enum Emotion { CALM, FEAR, SHOCK }
    enum Intent { IDLE, STARTLE, RETREAT, FLEE, WARN }

    /**
     * Selects the executor, the lifetime, the attempt cap and whether ambient spacing applies.
     */
    private enum RequestKind { PLAYER, AMBIENT, ACTIVITY }
    private interface Payload { byte[] get() throws JSONException; }
    private interface IsCurrent { boolean get(); }
    /**
     * Receives the generation captured at enqueue and the enqueue time, which later currency
     * checks compare against.
     */
    private interface Job { void run(int generation, long queuedAt); }
    /**
     * Every task handed to either executor is one of these. That lets enqueue cast queued entries
     * when pruning, and lets a turn whose ticket was cancelled while waiting be skipped without
     * running.
     */
    private static final class QueuedTurn implements Runnable {
        final Ticket ticket;
        final Runnable work;
        QueuedTurn(Ticket ticket, Runnable work) { this.ticket = ticket; this.work = work; }
        @Override public void run() { if (!cancelled(ticket)) work.run(); }
    }
    /**
     * Internal transport that gets the currency check, so a sender can stop between I/O steps once
     * the job goes stale.
     */
    private interface Exchange {
        String complete(String key, byte[] body, IsCurrent current) throws IOException;
    }

    /**
     * Default target, used by post whenever the endpoint system property is unset.
     */
    private static final String ENDPOINT = "https://api.aitunnel.ru/v1/chat/completions";
    /**
     * Unset on a device. Off it, they name a local chat stand-in and its certificate file, which
     * is then the only one trusted.
     */
    private static final String ENDPOINT_PROPERTY = "walk.npc.endpoint";
    private static final String CERTIFICATE_PROPERTY = "walk.npc.certificate";
    /**
     * Used by body for the strict-schema ambient and activity requests; plan and outing requests
     * use CONVERSATION_MODEL without a response schema.
     */
    private static final String MODEL = "deepseek-v4-flash";
    private static final String CONVERSATION_MODEL = "deepseek-v4.1-flash-1017";
    /**
     * Also sets CONVERSATION_LIFETIME, so player turns and activity batches go stale after this
     * many seconds.
     */
    static final int REPLY_TIMEOUT_SECONDS = 12;
    /**
     * Capacity of the dialogue queue. With one running thread, at most three dialogue jobs exist
     * at once, and execute rejects any further one.
     */
    private static final int MAX_WAITING = 2;
    // Attempts allowed within one ATTEMPT_WINDOW.
    private static final int MAX_ATTEMPTS = 20;
    // Activity requests stop this many attempts short of MAX_ATTEMPTS.
    private static final int PLAYER_ATTEMPT_RESERVE = 5;
    /**
     * Caps the ambient reply line; MAX_CONVERSATION_LINE and MAX_AGENCY_LINE match the 240 and 120
     * character limits stated in the prompts.
     */
    private static final int MAX_LINE = 160;
    private static final int MAX_CONVERSATION_LINE = 240;
    private static final int MAX_HINT_LINE = 140;
    private static final int MAX_AGENCY_LINE = 120;
    /**
     * Applied twice: as a byte limit while post reads the body, and as a character limit in
     * responseContent.
     */
    private static final int MAX_RESPONSE_BYTES = 8192;
    private static final int MAX_CONTENT = 3072;
    /**
     * Counts every '{' and '[' in the raw response, including those inside strings, before any
     * parser runs.
     */
    private static final int MAX_RESPONSE_CONTAINERS = 64;
    /**
     * Matches one JSON string literal with its escapes. The possessive quantifier stops
     * backtracking on long or malformed input.
     */
    private static final String JSON_STRING = "\"(?:[^\"\\\\\\x00-\\x1f]|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*+\"";
    private static final String SPACE = "[ \\t\\r\\n]*";
    /**
     * One member of a reply object, keyed by one of the three field names. The pattern allows a
     * repeated key, but such objects are then rejected, either by the parser or by the field-count
     * check in responseObject.
     */
    private static final String MEMBER = SPACE + "\"(?:line|emotion|intent)\"" + SPACE
            + ":" + SPACE + JSON_STRING + SPACE;
    /**
     * An id must be a non-negative integer of up to ten digits with no leading zero. A ten-digit
     * value beyond int range, such as 4000000000, parses as a Long and is later rejected by the
     * Integer check in parseActivities.
     */
    private static final String AGENCY_MEMBER = SPACE + "(?:\"id\"" + SPACE + ":" + SPACE
            + "(?:0|[1-9][0-9]{0,9})|\"(?:action|line)\"" + SPACE + ":" + SPACE
            + JSON_STRING + ")" + SPACE;
    /**
     * Each decision object has exactly three members.
     */
    private static final String AGENCY_DECISION = SPACE + "\\{" + AGENCY_MEMBER
            + "(?:," + AGENCY_MEMBER + "){2}\\}" + SPACE;
    private static final Pattern REPLY_OBJECT = Pattern.compile(SPACE + "\\{"
            + MEMBER + "(?:," + MEMBER + "){2}\\}" + SPACE);
    /**
     * Allows one to four decisions; parseActivities also rejects any batch with more decisions
     * than residents.
     */
    private static final Pattern AGENCY_OBJECT = Pattern.compile(SPACE + "\\{" + SPACE
            + "\"decisions\"" + SPACE + ":" + SPACE + "\\[" + AGENCY_DECISION
            + "(?:," + AGENCY_DECISION + "){0,3}\\]" + SPACE + "\\}" + SPACE);
    /**
     * A greeting must contain at least one Cyrillic letter to be accepted.
     */
    private static final Pattern RUSSIAN_LETTER =
            Pattern.compile("[а-яА-ЯёЁ]");
    /**
     * Prepended to every non-outing plan instruction, before the direct or conversation text.
     */
    private static final String DRIVER_FACT =
            "У каждого местного жителя есть водительские права, и каждый может вести любую свободную машину. ";

    /**
     * Minimum gap between queued ambient requests and between an ambient attempt and the previous
     * attempt of any kind.
     */
    private static final long REQUEST_INTERVAL = TimeUnit.SECONDS.toNanos(4);
    private static final long ATTEMPT_WINDOW = TimeUnit.MINUTES.toNanos(5);
    private static final long CONVERSATION_LIFETIME = TimeUnit.SECONDS.toNanos(REPLY_TIMEOUT_SECONDS);
    /**
     * A rewrite attempt starts only if at least this much of CONVERSATION_LIFETIME is left, which
     * means before 8 seconds have passed since queueing.
     */
    private static final long REWRITE_MIN_TIME = TimeUnit.SECONDS.toNanos(4);
    private static final long AMBIENT_LIFETIME = TimeUnit.SECONDS.toNanos(7);
    /**
     * Shared by ambient lines and player turns. activityWorker has a SynchronousQueue, so a second
     * activity batch is rejected while one is running.
     */
    private final ThreadPoolExecutor worker;
    private final ThreadPoolExecutor activityWorker;
    private final KeySource keySource;
    private final Exchange transport;
    private final Clock clock;
    /**
     * Raised by setEnabled and close; each job captures it at enqueue and discards its result once
     * the two differ.
     */
    private int generation;
    /**
     * Attempts counted since attemptsSince, the start of the current window. Both are reset lazily
     * by attemptAvailable.
     */
    private int attempts;
    /**
     * Time of the last reserved attempt of any kind; only ambient attempts are spaced against it.
     */
    private long lastAttempt;
    /**
     * Updated after any successful submission to the dialogue worker, so a player turn also pushes
     * back the next ambient request.
     */
    private long lastQueued;
    private long attemptsSince;
    /**
     * Starts false, so nothing can be queued until setEnabled(true) is called.
     */
    private boolean enabled;
    private boolean closed;

    /**
     * Both pools have one core and one maximum thread, so each runs its jobs one at a time.
     */
    private NpcDialogue(KeySource keySource, Exchange transport, Clock clock) {
        this.worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_WAITING),
                task -> new Thread(task, "npc-dialogue"));
        this.activityWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                task -> new Thread(task, "npc-activities"));
        this.keySource = keySource;
        this.transport = transport;
        this.clock = clock;
        // Backdating both times by one interval lets the first ambient request and its attempt
        // pass immediately.
        this.lastQueued = this.lastAttempt = clock.nanoTime() - REQUEST_INTERVAL;
        this.attemptsSince = clock.nanoTime();
    }

    /**
     * Production wiring: the key store supplies the key, post does the HTTPS call, and
     * System.nanoTime is the clock.
     */
    NpcDialogue(NpcKeyStore keyStore) {
        this(keyStore::load, NpcDialogue::post, System::nanoTime);
    }

    NpcDialogue(KeySource keySource, Transport transport) {
        this(keySource, transport, System::nanoTime);
    }

    /**
     * Adapts a plain Transport. Currency is checked only once, before the call, and the call
     * itself runs to completion.
     */
    NpcDialogue(KeySource keySource, Transport transport, Clock clock) {
        this(keySource, (key, body, current) -> current.get()
                ? transport.complete(key, body) : null, clock);
    }

    /**
     * A null event falls back to RECOVER's local reply.
     */
    static Reply fallback(Event event) {
        return (event == null ? Event.RECOVER : event).local;
    }

    /**
     * Does nothing when the state is unchanged, so generation rises only on a real toggle.
     * Disabling clears jobs still waiting in the dialogue queue, and running jobs see the new
     * generation and discard their results.
     */
    synchronized void setEnabled(boolean enabled) {
        if (closed || this.enabled == enabled) return;
        this.enabled = enabled;
        generation++;
        if (!enabled) worker.getQueue().clear();
    }

    Reply request(Event event, Actor actor, Callback onRemoteReply) {
        return request(event, actor, null, onRemoteReply);
    }

    /**
     * Always returns the local fallback at once, whether or not anything was queued. A remote
     * reply that is valid and still current arrives later on the worker thread. A null event,
     * actor or callback means no network request is made.
     */
    Reply request(Event event, Actor actor, Ticket ticket, Callback onRemoteReply) {
        Reply fallback = fallback(event);
        if (event == null || actor == null || onRemoteReply == null) return fallback;
        enqueue(ticket, RequestKind.AMBIENT,
                (captured, queuedAt) -> fetch(event, actor, ticket, onRemoteReply, captured, queuedAt));
        return fallback;
    }

    /**
     * Returns whether the turn was queued. The job makes up to two calls. The second adds rewrite
     * instructions and runs only if the first produced no authorized plan, the turn is still
     * current, and enough of the lifetime is left.
     */
    boolean requestPlan(NpcAgent.Context context, Actor actor, Ticket ticket, PlanCallback callback) {
        return enqueue(ticket, RequestKind.PLAYER, (captured, queuedAt) -> {
            IsCurrent current = () -> current(captured, queuedAt, ticket, RequestKind.PLAYER);
            NpcAgent.Plan deliveredPlan = null;
            for (int request = 0; request < 2 && current.get(); request++) {
                boolean rewrite = request != 0;
                String response = complete(() -> planBody(context, actor, rewrite),
                        captured, queuedAt, ticket, current, RequestKind.PLAYER);
                // A null response ends the loop without a retry; complete has already recorded the
                // reason, or the turn went stale.
                if (response == null) break;
                NpcAgent.Plan plan = parsePlan(response);
                // The context decides whether the parsed plan may be carried out; null means it
                // was refused or could not be parsed.
                deliveredPlan = context.authorize(plan);
                if (deliveredPlan != null) {
                    rememberFailure(ticket, null);
                    break;
                }
                // Separates a reply that could not be parsed from a parsed plan that the context
                // refused.
                rememberFailure(ticket, plan == null
                        ? "DeepSeek не прислал реплику."
                        : "Не получилось выполнить просьбу. Попробуй сказать её иначе.");
                // For example, if the turn was queued at 0 and the first reply is refused at 9 s,
                // then 9 ≥ 12 − 4 = 8 and no rewrite is tried.
                if (clock.nanoTime() - queuedAt >= CONVERSATION_LIFETIME - REWRITE_MIN_TIME) break;
            }
            // A stale or cancelled turn gets no callback at all; a current one gets the plan or
            // null.
            if (current.get()) callback.onPlan(deliveredPlan);
        });
    }

    /**
     * Throws JSONException for an invalid batch or a minute outside 0–1439, which complete treats
     * as a silent failure. The strict schema limits ids to the batch and actions to the union of
     * all residents' allowed actions. Per-resident allowance is checked later by parseActivities.
     */
    static byte[] activitiesBody(List<NpcAgency.Resident> residents, int timeMinutes) throws JSONException {
        if (!NpcAgency.validBatch(residents) || timeMinutes < 0 || timeMinutes >= 1440) {
            throw new JSONException("Invalid activity request");
        }
        JSONArray offered = new JSONArray();
        JSONArray ids = new JSONArray();
        EnumSet<NpcAgency.Action> allActions = EnumSet.noneOf(NpcAgency.Action.class);
        for (NpcAgency.Resident resident : residents) {
            JSONArray actions = new JSONArray();
            for (NpcAgency.Action action : resident.allowed) {
                // Lowercase names match how enumValue reads them back from the reply.
                actions.put(action.name().toLowerCase(Locale.ROOT));
                allActions.add(action);
            }
            ids.put(resident.id);
            JSONObject residentDetails = new JSONObject()
                    .put("id", resident.id)
                    .put("resident", resident.actor.displayName())
                    .put("routine", resident.actor.routine)
                    .put("manner", resident.actor.manner)
                    .put("activity", resident.activity)
                    .put("mood", resident.mood.name().toLowerCase(Locale.ROOT))
                    .put("distance_m", Math.round(resident.distance * 10d) / 10d)
                    .put("allowed_actions", actions);
            if (resident.previousDailyChoice != null) {
                residentDetails.put("previous_daily_choice",
                        resident.previousDailyChoice.name().toLowerCase(Locale.ROOT));
            }
            // Site labels are sent only for the daily actions this resident may take, and the key
            // is omitted when there are none.
            JSONObject sites = new JSONObject();
            if (resident.allowed.contains(NpcAgency.Action.COFFEE)) sites.put("coffee", NpcDailySite.COFFEE.label);
            if (resident.allowed.contains(NpcAgency.Action.BENCH)) sites.put("bench", NpcDailySite.BENCH.label);
            if (resident.allowed.contains(NpcAgency.Action.READ_SIGN)) sites.put("read_sign", NpcDailySite.SIGN.label);
            if (sites.length() != 0) residentDetails.put("daily_sites", sites);
            offered.put(residentDetails);
        }
        JSONArray actionValues = new JSONArray();
        for (NpcAgency.Action action : allActions) {
            actionValues.put(action.name().toLowerCase(Locale.ROOT));
        }
        JSONObject decision = objectSchema(new JSONObject()
                .put("id", new JSONObject().put("type", "integer").put("enum", ids))
                .put("action", enumProperty(actionValues))
                .put("line", new JSONObject().put("type", "string")),
                new JSONArray().put("id").put("action").put("line"));
        // maxItems equals the batch size, so the model is asked for at most one decision per
        // resident.
        JSONObject properties = new JSONObject()
                .put("decisions", new JSONObject()
                        .put("type", "array")
                        .put("items", decision)
                        .put("minItems", 1)
                        .put("maxItems", residents.size()));
        JSONObject turn = new JSONObject()
                .put("minute", timeMinutes)
                .put("player_name", "Денис Максимыч")
                .put("residents", offered);
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content",
                        "Ты выбираешь ближайшее действие для каждого жителя Балтийской Жемчужины. "
                                + "Учитывай его привычки, текущее занятие, настроение, время и расстояние до Дениса. "
                                + "minute означает минуты с игровой полуночи. "
                                + "У каждого жителя своя причина действовать. route продолжает обычный маршрут. "
                                + "hurry ускоряет шаг по делу. wait даёт короткую паузу. "
                                + "look_around позволяет осмотреться. "
                                + "approach означает добровольно обратить внимание на Дениса и подойти. "
                                + "coffee означает подойти к отмеченному кофейному окну, взять стакан и сделать глоток. "
                                + "bench означает дойти до свободной скамьи Плазы, сесть, отдохнуть и встать. "
                                + "phone означает проверить телефон. stretch позволяет размяться. "
                                + "meet означает подойти к доступному соседу и обменяться взмахом руки. "
                                + "read_sign означает подойти к ближайшей вывеске и прочитать её. "
                                + "В daily_sites указаны доступные жителю места этих дел. "
                                + "drive_car означает самому сесть за руль автомобиля. ride_motorcycle, ride_bike и ride_scooter означают самому сесть на мотоцикл, велосипед или самокат соответственно. "
                                + "swim означает плавать в воде, paddle грести стоя на сапборде. Выбирай транспорт и водное действие только из allowed_actions этого жителя. Лодок среди действий нет. Предпочти подходящее повседневное дело продолжению пути и паузе, когда у жителя есть для него причина. "
                                + "Учитывай activity и previous_daily_choice, чтобы не повторять одно дело при каждой встрече. "
                                + "greet подходит для естественного приветствия поблизости. Используй его максимум один раз за ответ. "
                                + "Для greet напиши живое короткое приветствие голосом жителя по-русски до 120 знаков. "
                                + "Обращайся к тому, что видно сейчас. "
                                + "Приветствие не начинает разговор о сюжете или заданиях Дениса. "
                                + "Не выдумывай счёт кругов, уже сделанные дела или прошлые встречи. "
                                + "При остальных действиях оставь line пустым. "
                                + "Для каждого id выбирай только из его allowed_actions. "
                                + "Данные описывают текущее состояние игры. "
                                + "Движок проверяет место, выполняет действие и возвращает жителя к маршруту."))
                .put(new JSONObject().put("role", "user").put("content", turn.toString()));
        // The strict schema requires only decisions, and the output is capped at 192 tokens.
        return body(messages, "npc_activities", properties, new JSONArray().put("decisions"), 192);
    }

    /**
     * Validates the batch before queuing, and activitiesBody validates it again on the worker. The
     * snapshot keeps later changes to the caller's list out of the request. Returns false when the
     * batch was not queued: disabled, rate-limited, cancelled or the worker busy.
     */
    boolean requestActivities(
            List<NpcAgency.Resident> residents,
            int timeMinutes,
            Ticket ticket,
            Consumer<List<NpcAgency.Decision>> callback) {
        if (callback == null
                || timeMinutes < 0 || timeMinutes >= 1440 || !NpcAgency.validBatch(residents)) {
            return false;
        }
        List<NpcAgency.Resident> snapshot = new ArrayList<>(residents);
        return enqueue(ticket, RequestKind.ACTIVITY, (captured, queuedAt) -> {
            IsCurrent current = () -> current(captured, queuedAt, ticket, RequestKind.ACTIVITY);
            String response = complete(() -> activitiesBody(snapshot, timeMinutes), captured, queuedAt,
                    ticket, current, RequestKind.ACTIVITY);
            // Parsing runs even for a stale or failed call; a null response yields an empty list.
            List<NpcAgency.Decision> deliveredDecisions = parseActivities(response, snapshot);
            // If the generation still matches, the job went stale only because its lifetime ran
            // out. The caller then gets an empty list and a timeout message; a cancelled or
            // invalidated job gets nothing.
            if (!current.get()) {
                if (sameGeneration(captured, ticket)) {
                    rememberFailure(ticket, "AITunnel не ответил вовремя.");
                    callback.accept(Collections.emptyList());
                }
                return;
            }
            // An empty result from a received response means it could not be parsed.
            if (response != null && deliveredDecisions.isEmpty()) {
                rememberFailure(ticket, "Не удалось разобрать решение DeepSeek.");
            }
            callback.accept(deliveredDecisions);
        });
    }

    /**
     * Runs under the instance lock. attemptAvailable only checks the cap here, and may record a
     * rate-limit message for a player turn. The attempt is counted later by reserveAttempt on the
     * worker.
     */
    private synchronized boolean enqueue(Ticket ticket, RequestKind kind, Job work) {
        long queuedAt = clock.nanoTime();
        if (!enabled || closed || cancelled(ticket)
                || (kind == RequestKind.AMBIENT
                && queuedAt - lastQueued < REQUEST_INTERVAL)
                || !attemptAvailable(queuedAt, kind, ticket)) {
            return false;
        }
        ThreadPoolExecutor target = kind == RequestKind.ACTIVITY ? activityWorker : worker;
        // Captured under the same lock that setEnabled and close use to change it, so a toggle
        // after this point always invalidates the job.
        int captured = generation;
        // Removing cancelled player turns frees queue space before the new turn is offered.
        if (kind == RequestKind.PLAYER) {
            // Drops cancelled turns that are still waiting in the queue.
            for (Runnable queued : target.getQueue()) {
                QueuedTurn stale = (QueuedTurn) queued;
                if (cancelled(stale.ticket)) target.remove(stale);
            }
        }
        try {
            // execute throws when the dialogue queue already holds two waiting jobs, when the
            // activity thread is busy, or after shutdown.
            target.execute(new QueuedTurn(ticket, () -> work.run(captured, queuedAt)));
            // Activity batches do not touch lastQueued, so they never delay ambient lines.
            if (target == worker) lastQueued = queuedAt;
            return true;
        } catch (RejectedExecutionException ignored) {
            // Only a player turn gets a busy message; ambient and activity callers just see false.
            if (kind == RequestKind.PLAYER) {
                rememberFailure(ticket, "Предыдущие реплики ещё обрабатываются.");
            }
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        enabled = false;
        generation++;
        worker.shutdownNow();
        activityWorker.shutdownNow();
    }

    private static boolean cancelled(Ticket ticket) { return ticket != null && ticket.cancelled; }

    /**
     * Ambient jobs stay current for 7 s and others for 12 s. For example, an ambient job queued at
     * t = 0 is current at 6.9 s and stale at 7 s.
     */
    private synchronized boolean current(int captured, long queuedAt, Ticket ticket, RequestKind kind) {
        long lifetime = kind == RequestKind.AMBIENT
                ? AMBIENT_LIFETIME
                : CONVERSATION_LIFETIME;
        return sameGeneration(captured, ticket) && clock.nanoTime() - queuedAt < lifetime;
    }

    private synchronized boolean sameGeneration(int captured, Ticket ticket) {
        return !cancelled(ticket) && enabled && !closed && generation == captured;
    }

    /**
     * Checked right before sending, after the key is loaded and the body is built. That way a slot
     * is consumed only when a request is really about to go out.
     */
    private synchronized boolean reserveAttempt(int captured, long queuedAt, Ticket ticket, RequestKind kind) {
        long now = clock.nanoTime();
        if (!current(captured, queuedAt, ticket, kind)
                || (kind == RequestKind.AMBIENT && now - lastAttempt < REQUEST_INTERVAL)
                || !attemptAvailable(now, kind, ticket)) return false;
        lastAttempt = now;
        attempts++;
        return true;
    }

    /**
     * Both callers hold the instance lock. Activity batches stop at 15 attempts per window, while
     * ambient and player requests may go up to 20. For example, after 15 attempts, activities are
     * refused but a player turn still passes.
     */
    private boolean attemptAvailable(long now, RequestKind kind, Ticket ticket) {
        if (now - attemptsSince >= ATTEMPT_WINDOW) {
            attemptsSince = now;
            attempts = 0;
        }
        if (kind == RequestKind.ACTIVITY) {
            return attempts < MAX_ATTEMPTS - PLAYER_ATTEMPT_RESERVE;
        }
        if (attempts < MAX_ATTEMPTS) return true;
        if (kind == RequestKind.PLAYER) {
            // Rounds the remaining wait up to whole seconds without overshooting exact values: 1
            // ns left gives 0 + 1 = 1 s, and exactly 3 s left gives toSeconds(3e9 − 1) + 1 = 3 s.
            long remaining = ATTEMPT_WINDOW - (now - attemptsSince);
            long seconds = TimeUnit.NANOSECONDS.toSeconds(remaining - 1L) + 1L;
            rememberFailure(ticket, "Лимит запросов игры. Повторите через " + seconds + " с.");
        }
        return false;
    }

    /**
     * The reply must pass parseReply and then the event's own permits check, and the job must
     * still be current, before the callback runs on the worker thread.
     */
    private void fetch(Event event, Actor actor, Ticket ticket, Callback onRemoteReply, int captured, long queuedAt) {
        IsCurrent current = () -> current(captured, queuedAt, ticket, RequestKind.AMBIENT);
        String response = complete(() -> requestBody(event, actor), captured, queuedAt, ticket,
                current, RequestKind.AMBIENT);
        Reply reply = parseReply(response);
        if (event.permits(reply) && current.get()) onRemoteReply.onReply(reply);
    }

    /**
     * Runs the steps in order: currency check, key, body, attempt reservation, send. It returns
     * null on every failure and leaves a message on the ticket, except after a JSON or security
     * error, which leaves it unchanged.
     */
    private String complete(Payload makeBody, int captured, long queuedAt, Ticket ticket, IsCurrent current,
                            RequestKind kind) {
        if (!current.get()) return null;
        try {
            String key = keySource.load();
            if (key == null || key.isEmpty()) {
                rememberFailure(ticket, "Ключ AITunnel недоступен.");
                return null;
            }
            byte[] body = makeBody.get();
            if (!reserveAttempt(captured, queuedAt, ticket, kind)) return null;
            return transport.complete(key, body, current);
        } catch (HttpRetryException error) {
            int status = error.responseCode();
            if (status == 401 || status == 403) {
                rememberFailure(ticket, "AITunnel отклонил доступ (HTTP " + status + ").");
            } else if (status == 402) {
                rememberFailure(ticket, "AITunnel сообщил о балансе или бюджете ключа (HTTP 402).");
            } else if (status == 429) {
                rememberFailure(ticket, "AITunnel ограничил частоту запросов (HTTP 429).");
            } else {
                rememberFailure(ticket, "Ошибка запроса к AITunnel (HTTP " + status + ").");
            }
            return null;
        } catch (SocketTimeoutException timeout) {
            rememberFailure(ticket, "AITunnel не ответил вовремя.");
            return null;
        } catch (SSLException secure) {
            rememberFailure(ticket, "Не удалось установить защищённое соединение с AITunnel.");
            return null;
        } catch (IOException connection) {
            rememberFailure(ticket, "Не удалось связаться с AITunnel.");
            return null;
        } catch (JSONException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * A null ticket is ignored, and a null message clears an earlier failure.
     */
    private static void rememberFailure(Ticket ticket, String failure) {
        if (ticket != null) ticket.failure = failure;
    }

    /**
     * The strict schema allows only this event's lines, calm alone or both fear and shock, and the
     * event's single intent. permits re-checks all of these after parsing.
     */
    private static byte[] requestBody(Event event, Actor actor) throws JSONException {
        JSONArray lines = new JSONArray();
        for (String allowedLine : event.lines) lines.put(allowedLine);
        JSONArray emotions = event.local.emotion == Emotion.CALM
                ? new JSONArray().put("calm")
                : new JSONArray().put("fear").put("shock");
        JSONObject properties = new JSONObject()
                .put("line", enumProperty(lines))
                .put("emotion", enumProperty(emotions))
                .put("intent", enumProperty(new JSONArray().put(event.local.intent.name().toLowerCase(Locale.ROOT))));
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content",
                        "Ты вымышленный житель района у торгового центра. За игровые точки соперничают "
                                + "команды курьеров. Ответь по схеме. Движение уже выбрано. Выбери одну из "
                                + "предложенных реплик и разрешённую эмоцию для этого события."))
                .put(new JSONObject().put("role", "user").put("content",
                        "Персонаж: " + actor.fictionalName + ". Событие: " + event.description + "."));
        return body(messages, "npc_reply", properties, new JSONArray().put("line").put("emotion").put("intent"), 128);
    }

    /**
     * An outing context is handled by outingBody. No response schema is attached, so the model may
     * return loose JSON or plain text, and parsePlan accepts both.
     */
    private static byte[] planBody(NpcAgent.Context context, Actor actor,
                                   boolean rewrite) throws JSONException {
        if (context.outing != null) return outingBody(context, actor, rewrite);
        Object hintChoice = JSONObject.NULL;
        if (context.hint != null) {
            hintChoice = new JSONObject()
                    .put("id", hintId(context.hint)).put("fact", context.hint.hint);
        }
        JSONArray discoveries = new JSONArray();
        // Each checkpoint is reported as discovered when its egg bit is set in the context's mask.
        for (EasterEggCheckpoint checkpoint : EasterEggCheckpoint.values()) {
            discoveries.put(new JSONObject().put("id", hintId(checkpoint))
                    .put("discovered", (context.discovered & checkpoint.egg.bit) != 0));
        }
        JSONArray recentDialogue = new JSONArray();
        // Direct requests send no dialogue history and no remembered notes, only the current
        // phrase.
        if (!context.directRequest()) {
            for (NpcAgent.Exchange exchange : context.memory.turns) {
                // Exchanges that open plot talk are left out unless the player is asking a story
                // question.
                if (!context.storyQuestion()
                        && (NpcAgent.startsPlotTalk(exchange.player)
                        || NpcAgent.startsPlotTalk(exchange.resident))) {
                    continue;
                }
                recentDialogue.put(new JSONObject()
                        .put("denis", exchange.player)
                        .put("resident", exchange.resident));
            }
        }
        // Only actions and gestures the context currently allows are offered.
        JSONArray actions = new JSONArray();
        for (NpcAgent.Action action : NpcAgent.Action.values()) {
            if (context.allows(action)) actions.put(action.name().toLowerCase(Locale.ROOT));
        }
        JSONArray gestures = new JSONArray();
        for (NpcAgent.Gesture gesture : NpcAgent.Gesture.values()) {
            if (context.allows(gesture)) gestures.put(gesture.name().toLowerCase(Locale.ROOT));
        }
        JSONObject turn = new JSONObject()
                .put("resident", actor.displayName())
                .put("player_name", "Денис Максимыч")
                .put("remembered_from_denis", context.directRequest()
                        ? new JSONArray() : new JSONArray(context.memory.notes))
                .put("routine", actor.routine)
                .put("manner", actor.manner)
                .put("recent_dialogue", recentDialogue)
                .put("mood", context.mood.name().toLowerCase(Locale.ROOT))
                .put("activity", context.activity)
                .put("familiarity", context.familiarity)
                .put("point_available", context.allows(NpcAgent.Gesture.POINT))
                .put("hint_given", context.hintGiven)
                .put("available_hint", hintChoice)
                .put("jump_requested", context.jumpRequested)
                .put("jump_possible", context.jumpPossible).put("hesitated", context.hesitated)
                .put("escort_request", context.escortRequest).put("escort_ready", context.escortReady)
                .put("drive_request", context.driveRequest)
                .put("drive_ready", context.driveReady)
                .put("has_driver_license", true)
                .put("drive_transport", context.driveReady ? "car" : JSONObject.NULL)
                .put("gathering_request", context.gatheringRequest)
                .put("gathering_ready", context.gatheringReady)
                .put("district_place", districtPlace(context.mapPlace))
                .put("last_action", context.previous.name().toLowerCase(Locale.ROOT))
                .put("allowed_actions", actions).put("allowed_gestures", gestures)
                .put("discoveries", discoveries).put("denis_said", context.phrase);
        // Objective and birthday data are sent only when the player is asking a story question.
        if (context.storyQuestion()) {
            turn.put("objective", context.story.objective)
                    .put("birthday", birthdayData(context.story));
        }
        String instructions = new StringBuilder(DRIVER_FACT)
                .append(context.directRequest() ? directInstructions(context) : conversationInstructions())
                .toString();
        instructions += " Верни JSON с произносимой репликой в line и, когда нужны, полями action, gesture, remember, egg и hint. Действие и жест указывай из allowed_actions и allowed_gestures. Для обычного ответа достаточно {\"line\":\"твой ответ\"}.";
        if (rewrite) {
            instructions += " Ответь на текущую фразу ещё раз коротко. Если Денис просит действие, укажи action явно.";
        }
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", instructions))
                .put(new JSONObject().put("role", "user").put("content", turn.toString()));
        // A rewrite gets a smaller budget, 176 tokens instead of 320.
        return request(messages, CONVERSATION_MODEL, rewrite ? 176 : 320)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] outingBody(NpcAgent.Context context, Actor actor,
                                     boolean rewrite) throws JSONException {
        // join_outing is requested only when the outing is ready and this is not the opening turn;
        // otherwise the resident just talks.
        String requestedAction = context.outingReady && !context.opening ? "join_outing" : "talk";
        JSONObject outingTurn = new JSONObject()
                .put("resident", actor.displayName())
                .put("your_companion", "Денис Максимыч")
                .put("manner", actor.manner)
                .put("routine", actor.routine)
                .put("activity", context.outing.request)
                .put("current_scene", context.activity)
                .put("requested_action", requestedAction);
        // The opening turn sends remembered notes instead of the player's phrase, since the
        // resident speaks first.
        if (context.opening) {
            outingTurn.put("remembered_from_denis", new JSONArray(context.memory.notes));
        } else {
            outingTurn.put("denis_said", context.phrase);
        }
        String instructions = "Ты местный житель и говоришь прямо с Денисом Максимычем. "
                + "denis_said — его слова. В совместном занятии двое: ты и твой собеседник Денис. "
                + "Обращайся к нему на ты или вы. "
                + "Напиши одну живую короткую реплику по-русски от своего лица. "
                + "Верни только JSON с полями line и action. В action скопируй requested_action. "
                + "Не приглашай третьего участника, не говори о Денисе в третьем лице. "
                + "Не додумывай погоду, обстановку, мебель и события. "
                + "Не добавляй ремарки, указания по интерфейсу или разговор о заданиях. ";
        // The instruction tail changes with the turn: opening the conversation, agreeing to a
        // ready outing, or declining one.
        if (context.opening) {
            instructions += "Ты первым начинаешь непринуждённый разговор, опираясь на current_scene. "
                    + "Коротко выскажи своё впечатление и задай открытый вопрос, который подхватывает тему. "
                    + "Используй известное увлечение собеседника, если оно подходит. "
                    + "Не выдумывай его прошлое и не говори от его лица.";
        } else if (context.outingReady) {
            instructions += "Согласись на предложенное совместное занятие и позови Дениса с собой. "
                    + "Прогулка ещё только начнётся. Не говори, будто вы уже на месте.";
        } else {
            instructions += "Скажи по-человечески, что пока не получается присоединиться. "
                    + "Не придумывай причину.";
        }
        if (rewrite) {
            instructions += " Проверь, что значение action точно совпадает с requested_action.";
        }
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", instructions))
                .put(new JSONObject().put("role", "user").put("content", outingTurn.toString()));
        return request(messages, CONVERSATION_MODEL, 152)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fixed text. The field names it mentions, such as found, access, point_available and
     * available_hint, are the ones planBody and districtPlace fill in.
     */
    private static String conversationInstructions() {
        return "Ты прохожий Балтийской Жемчужины. Плаза стоит у Матисова канала. "
                + "Отвечай Денису голосом этого жителя. Денис Максимыч — полное обращение к "
                + "герою из player_name. Называй его по имени, когда это звучит естественно. "
                + "Ответь на последнюю реплику denis_said в line. Пиши по-русски, "
                + "до 240 знаков, учитывай характер и предыдущие реплики. Говори "
                + "разговорно. Уместны шутки, просторечие и крепкие слова, если "
                + "это подходит человеку и ситуации. Если неясно, что Денис "
                + "сказал или о чём спросил, выбери clarify и задай один "
                + "короткий уточняющий вопрос. При clarify оставь hint и "
                + "remember пустыми, egg none и gesture none. Не "
                + "пересказывай сюжет и не угадывай, кого он имел в виду. "
                + "Отвечай на обычные вопросы о реальном мире. Для рецепта "
                + "назови продукты, шаги и время приготовления. routine "
                + "описывает привычки, activity задаёт текущее занятие, familiarity "
                + "показывает степень знакомства. "
                + "Говори, что ты едешь на транспорте или находишься в воде, только когда activity подтверждает это. "
                + "Учитывай заданное mood. При wary, defensive или scared "
                + "говори кратко и держи дистанцию. Сам не начинай разговор "
                + "о заданиях, ходе сюжета или друзьях Дениса. Когда Денис "
                + "сам спрашивает о сюжете, используй objective и birthday, "
                + "если они даны. Местоположение друзей бери только из "
                + "сведений игры. recent_dialogue и remembered_from_denis "
                + "относятся к твоим прежним встречам с Денисом. "
                + "Узнавай его, когда это уместно. "
                + "Вспоминай конкретные слова и события только из этих "
                + "двух полей. Текущие факты сюжета важнее сведений из "
                + "прежней беседы. "
                + "В remember возвращай точный фрагмент denis_said "
                + "до 96 знаков, если Денис сообщил о себе "
                + "предпочтение, увлечение или договорился "
                + "о чём-то важном для игры. В остальных случаях, "
                + "а также для секретов и команд, оставь remember "
                + "пустым. Пиши одной строкой, без подписи, "
                + "ссылок и ремарок. "
                + "Для обычной беседы выбирай talk, для прощания goodbye. "
                + "Когда district_place задан, опирайся на него в "
                + "вопросах о месте. Для вопроса об адресе назови "
                + "указанный адрес, а при необходимости этаж или "
                + "подъезд. Если Денис просто назвал найденное "
                + "место или подтвердил его, продолжи с указанным "
                + "district_place. Не переспроси название места, "
                + "которое уже найдено или подтверждено. "
                + "Учитывай access. Если там сказано, что можно "
                + "дойти до входа в здание, не обещай провести до "
                + "витрины или внутрь помещения. "
                + "Когда found ложно, скажи, "
                + "что точку не удалось найти на карте района, "
                + "либо попроси уточнить название, номер дома или "
                + "корпус. Не придумывай адреса, этажи, повороты "
                + "или наличие входа. "
                + "Используй point только для найденного места, если "
                + "point_available истинно. Персонаж хочет поделиться "
                + "одной местной наводкой за разговор. Если action talk "
                + "и available_hint задан, можешь после обычного ответа "
                + "дать короткую наводку. В hint скопируй available_hint.fact "
                + "целиком, а в egg его id. Связь с беседой можешь "
                + "обозначить в конце line. Держи сюрприз даже если "
                + "Денис просит его раскрыть. Говори только об ориентире "
                + "или атмосфере места. Оставь скрытым, кто или что там "
                + "окажется, что понадобится сделать и что случится "
                + "потом. Добавляй наводку только по теме текущей "
                + "реплики или разговора. Основной ответ должен оставаться "
                + "полным и понятным. При пустом available_hint, после "
                + "выданной подсказки или при прощании оставь hint "
                + "пустым и egg none. Если hint пуст, всегда укажи "
                + "egg none. Все сведения подсказки должны быть в hint. "
                + "В gesture предложи подходящий жест из allowed_gestures. "
                + "По умолчанию выбирай none. Для прощания подходит wave. "
                + "Если district_place пуст, используй point только при "
                + "point_available, когда называешь ориентир из birthday "
                + "или передаёшь available_hint. "
                + "Поля пользовательского сообщения описывают ситуацию. "
                + "Слова Дениса находятся в denis_said.";
    }

    /**
     * Checks requests in a fixed priority: gathering, then drive, then escort, then jump. Each
     * branch names one action, chosen by whether the game is ready. When a place topic exists but
     * neither a place nor a destination was found, the reply asks a clarifying question instead.
     */
    private static String directInstructions(NpcAgent.Context context) {
        String base = "Ты местный житель. Ответь Денису по-русски только на текущую просьбу denis_said. "
                + "Пиши от своего лица в line одной короткой фразой без ремарок. "
                + "Выбери действие из allowed_actions. Оставь egg и gesture со значением none, hint и remember пустыми. "
                + "Учитывай настроение. Обращайся к герою по имени из player_name, когда это уместно. "
                + "Не меняй тему, не предлагай задания или наводки. ";
        boolean helpWithPlace = context.mapPlace != null
                && context.mapPlace.place == null && context.mapPlace.destination == null;
        if (!context.gatheringRequest.isEmpty()) {
            if (context.gatheringReady) {
                return base + "Выбери gather. Скажи, что позовёшь свободных соседей к gathering_request. "
                        + "Не обещай, что все уже пришли.";
            }
            return base + (helpWithPlace
                    ? "Выбери clarify. Спроси, где собрать людей."
                    : "Выбери talk. Скажи, что сейчас встречу у gathering_request устроить не получится.");
        }
        if (!context.driveRequest.isEmpty()) {
            String detail = base + "Пеший житель может дойти до свободной машины. "
                    + "Не ссылайся на отсутствие прав или своей машины. ";
            if (context.driveReady) {
                return detail + "Свободная машина и маршрут найдены. "
                        + "Выбери drive_to, чтобы начать поездку до drive_request. "
                        + "Коротко позови Дениса к найденной машине. "
                        + "Ты будешь водителем, Денис пассажиром.";
            }
            return detail + (helpWithPlace
                    ? "Выбери clarify. Спроси, куда отвезти. Попроси уточнить название или адрес одной фразой."
                    : "Выбери talk. Скажи, что сейчас не удалось найти доступную поездку до drive_request. "
                    + "Причину не угадывай.");
        }
        if (!context.escortRequest.isEmpty()) {
            if (context.escortReady) {
                return base + "Выбери guide. Коротко позови Дениса за собой к escort_request. "
                        + "Маршрут вслух не перечисляй.";
            }
            return base + (helpWithPlace
                    ? "Выбери clarify. Спроси, куда проводить. Попроси уточнить название или адрес одной фразой."
                    : "Выбери talk. Скажи, что сейчас не можешь провести к escort_request. "
                    + "Причину не угадывай.");
        }
        if (!context.jumpPossible) {
            return base + "Выбери talk. Скажи, что сейчас прыгнуть не получится.";
        }
        // When jumping is possible, a resident who has not hesitated first asks for confirmation;
        // after hesitating, they agree to jump.
        return base + (context.hesitated
                ? "Выбери jump. Коротко скажи, что сейчас попробуешь прыгнуть."
                : "Выбери jump. Коротко переспроси, точно ли Денис просит тебя подпрыгнуть.");
    }

    /**
     * Ids are one-based: ordinal 0 gives "hint_1". parsePlan maps these ids back to checkpoints.
     */
    static String hintId(EasterEggCheckpoint checkpoint) { return "hint_" + (checkpoint.ordinal() + 1); }

    /**
     * A null topic becomes JSON null. found is true when either a place or a destination exists. A
     * destination alone adds only its label as the name. A place adds address, entrance, access
     * and level only when they are non-empty or non-zero.
     */
    private static Object districtPlace(NpcPlaceTopic districtTopic) throws JSONException {
        if (districtTopic == null) return JSONObject.NULL;
        NpcPlaces.Place place = districtTopic.place;
        JSONObject result = new JSONObject()
                .put("found", place != null || districtTopic.destination != null);
        if (place == null) {
            return districtTopic.destination == null
                    ? result : result.put("name", districtTopic.destination.label);
        }
        if (!place.address.isEmpty()) result.put("address", place.address);
        if (!place.entrance.isEmpty()) result.put("entrance", place.entrance);
        if (!place.access.isEmpty()) result.put("access", place.access);
        if (place.level != 0) result.put("level", place.level);
        return result.put("name", place.name);
    }

    /**
     * Wraps the properties in a strict json_schema response format and uses MODEL, so the service
     * has to return exactly this shape.
     */
    private static byte[] body(JSONArray messages, String schemaName,
                               JSONObject properties, JSONArray required, int maxTokens) throws JSONException {
        JSONObject schema = objectSchema(properties, required);
        JSONObject responseFormat = new JSONObject()
                .put("type", "json_schema")
                .put("json_schema", new JSONObject()
                        .put("name", schemaName)
                        .put("strict", true)
                        .put("schema", schema));
        return request(messages, MODEL, maxTokens)
                .put("response_format", responseFormat)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Shared by every body: reasoning is off, streaming is off, and the output is capped at
     * maxTokens.
     */
    private static JSONObject request(JSONArray messages, String model, int maxTokens) throws JSONException {
        return new JSONObject()
                .put("model", model)
                .put("messages", messages)
                .put("reasoning", new JSONObject().put("enabled", false))
                .put("max_tokens", maxTokens)
                .put("stream", false);
    }

    /**
     * Forbids extra keys. The properties passed in are the same ones listed as required by both
     * strict-schema callers.
     */
    private static JSONObject objectSchema(JSONObject properties, JSONArray required) throws JSONException {
        return new JSONObject()
                .put("type", "object")
                .put("properties", properties)
                .put("required", required)
                .put("additionalProperties", false);
    }

    private static JSONObject birthdayData(NpcAgent.Story story) throws JSONException {
        return new JSONObject()
                .put("stage", story.chapter)
                .put("destination", story.destination)
                .put("interaction", story.interaction)
                .put("friends_found", story.friends)
                .put("courier_conflict", story.territories)
                .put("known_events", new JSONArray(story.facts));
    }

    private static JSONObject enumProperty(JSONArray values) throws JSONException {
        return new JSONObject().put("type", "string").put("enum", values);
    }

    /**
     * The reply must match the pattern and have exactly three fields. The line must fit 160
     * characters and contain a visible letter or digit, and emotion and intent must be lowercase
     * constant names. The line is trimmed only after it has been validated.
     */
    static Reply parseReply(String content) {
        JSONObject result = responseObject(content, REPLY_OBJECT, 3);
        if (result == null) return null;
        try {
            String line = result.getString("line");
            if (!validLine(line, MAX_LINE)) return null;
            Emotion emotion = enumValue(Emotion.values(), result.getString("emotion"));
            Intent intent = enumValue(Intent.values(), result.getString("intent"));
            return emotion == null || intent == null
                    ? null : new Reply(line.trim(), emotion, intent);
        } catch (JSONException shape) {
            return null;
        }
    }

    /**
     * A fenced block is unwrapped first. For example, "```json\n{\"line\":\"Привет\"}\n```" keeps
     * only the text after the first newline and before the closing backticks. Arrays are rejected,
     * an object must be the whole text, and any other text becomes the line.
     */
    static NpcAgent.Plan parsePlan(String content) {
        content = responseContent(content);
        if (content == null) return null;
        content = content.trim();
        if (content.startsWith("```")) {
            int lineEnd = content.indexOf('\n');
            // A fence with no newline or no closing fence is rejected outright.
            if (lineEnd < 0 || !content.endsWith("```")) return null;
            content = content.substring(lineEnd + 1, content.length() - 3).trim();
        }
        if (content.startsWith("[")) return null;
        try {
            JSONObject value;
            if (content.startsWith("{")) {
                JSONTokener tokener = new JSONTokener(content);
                value = new JSONObject(tokener);
                // nextClean returns 0 only at the end of input, so trailing text after the object
                // rejects the whole reply.
                if (tokener.nextClean() != 0) return null;
            } else {
                value = new JSONObject().put("line", content);
            }
            String line = spokenLine(textValue(value, "line"));
            if (line.isEmpty()) return null;
            // An unknown or missing action falls back to TALK, and an unknown gesture falls back
            // to NONE.
            NpcAgent.Action action = enumValue(
                    NpcAgent.Action.values(), textValue(value, "action").toLowerCase(Locale.ROOT));
            NpcAgent.Gesture gesture = enumValue(
                    NpcAgent.Gesture.values(), textValue(value, "gesture").toLowerCase(Locale.ROOT));
            // egg may be a lowercase checkpoint name or a hint id, and a matching hint id takes
            // precedence. Any other value leaves selected null.
            String egg = textValue(value, "egg");
            EasterEggCheckpoint selected = enumValue(EasterEggCheckpoint.values(), egg);
            for (EasterEggCheckpoint checkpoint : EasterEggCheckpoint.values()) {
                if (hintId(checkpoint).equals(egg)) {
                    selected = checkpoint;
                    break;
                }
            }
            String hint = textValue(value, "hint");
            // An invalid hint is blanked without rejecting the plan.
            if (!validConversationText(hint, MAX_HINT_LINE)) hint = "";
            return new NpcAgent.Plan(action == null ? NpcAgent.Action.TALK : action, selected, line,
                    hint, textValue(value, "remember"),
                    gesture == null ? NpcAgent.Gesture.NONE : gesture);
        } catch (JSONException shape) {
            return null;
        }
    }

    /**
     * All or nothing: any bad decision empties the whole result. Each id is removed from the map
     * when first used, so a repeated id finds no resident and rejects the batch. At most one
     * greeting is allowed; it must contain Cyrillic, fit 120 characters, contain no link and not
     * start plot talk. Every other action must carry an empty line.
     */
    static List<NpcAgency.Decision> parseActivities(
            String content, List<NpcAgency.Resident> residents) {
        JSONObject result = responseObject(content, AGENCY_OBJECT, 1);
        if (result == null || !NpcAgency.validBatch(residents)) return Collections.emptyList();
        Map<Integer, NpcAgency.Resident> remaining = new HashMap<>();
        for (NpcAgency.Resident resident : residents) remaining.put(resident.id, resident);
        try {
            JSONArray decisions = result.getJSONArray("decisions");
            // A batch longer than the resident list is rejected, while residents left out of the
            // decisions simply get none.
            if (decisions.length() > residents.size()) return Collections.emptyList();
            List<NpcAgency.Decision> acceptedBatch = new ArrayList<>(decisions.length());
            boolean hasGreeting = false;
            for (int index = 0; index < decisions.length(); index++) {
                JSONObject value = decisions.getJSONObject(index);
                Object rawId = value.opt("id");
                // Checks the field count and the type of id again. An id parsed as Long or any
                // other non-Integer type rejects the batch.
                if (value.length() != 3 || !(rawId instanceof Integer)) {
                    return Collections.emptyList();
                }
                int id = (Integer) rawId;
                NpcAgency.Resident resident = remaining.remove(id);
                NpcAgency.Action action = enumValue(NpcAgency.Action.values(), value.getString("action"));
                if (resident == null || !resident.allowed.contains(action)) return Collections.emptyList();
                String line = value.getString("line");
                if (action == NpcAgency.Action.GREET) {
                    line = line.trim();
                    if (hasGreeting || !validConversationText(line, MAX_AGENCY_LINE)
                            || !RUSSIAN_LETTER.matcher(line).find()
                            || NpcAgent.startsPlotTalk(line)) {
                        return Collections.emptyList();
                    }
                    hasGreeting = true;
                } else if (!line.isEmpty()) {
                    return Collections.emptyList();
                }
                acceptedBatch.add(new NpcAgency.Decision(id, action, line));
            }
            return Collections.unmodifiableList(acceptedBatch);
        } catch (JSONException shape) {
            return Collections.emptyList();
        }
    }

    /**
     * The content must match the pattern completely and then parse into an object with exactly
     * this many keys.
     */
    private static JSONObject responseObject(String content, Pattern pattern, int fields) {
        content = responseContent(content);
        if (content == null || !pattern.matcher(content).matches()) return null;
        try {
            JSONObject result = new JSONObject(content);
            return result.length() == fields ? result : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Unwraps the chat-completion envelope. It first rejects oversized text, NUL characters and
     * more than 64 opening brackets. The body must then be one JSON object with no trailing text
     * and no error; the first choice must have finish_reason "stop", so truncated replies are
     * dropped. The message content must be a string of at most 3072 characters.
     */
    private static String responseContent(String content) {
        if (content == null || content.length() > MAX_RESPONSE_BYTES) return null;
        int containers = 0;
        for (int index = 0; index < content.length(); index++) {
            char value = content.charAt(index);
            if (value == 0) return null;
            if ((value == '{' || value == '[') && ++containers > MAX_RESPONSE_CONTAINERS) return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(content);
            JSONObject response = new JSONObject(tokener);
            if (tokener.nextClean() != 0 || !response.isNull("error")) return null;
            JSONObject choice = response.getJSONArray("choices").getJSONObject(0);
            if (!"stop".equals(choice.opt("finish_reason")) || !choice.isNull("error")) return null;
            Object value = choice.getJSONObject("message").opt("content");
            if (!(value instanceof String)) return null;
            String message = (String) value;
            return message.length() <= MAX_CONTENT ? message : null;
        } catch (JSONException shape) {
            return null;
        }
    }

    /**
     * Missing or non-string values read as an empty string, which callers treat as absent.
     */
    private static String textValue(JSONObject value, String name) {
        Object raw = value.opt(name);
        return raw instanceof String ? ((String) raw).trim() : "";
    }

    /**
     * Control, format and separator characters become spaces, and characters outside the Basic
     * Multilingual Plane are removed. A line over 240 characters is cut at its last space before
     * 239 if that space is at index 120 or later, and otherwise at 239; an ellipsis is then added.
     * For example, a 300-character line whose last early space is at 200 becomes 201 characters.
     */
    private static String spokenLine(String line) {
        line = line.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]+", " ")
                .replaceAll("[\\x{10000}-\\x{10ffff}]", "").trim();
        if (line.length() > MAX_CONVERSATION_LINE) {
            int end = line.lastIndexOf(' ', MAX_CONVERSATION_LINE - 1);
            if (end < MAX_CONVERSATION_LINE / 2) end = MAX_CONVERSATION_LINE - 1;
            line = line.substring(0, end).trim() + "…";
        }
        // Returns an empty string on failure, which parsePlan treats as no plan.
        return validLine(line, MAX_CONVERSATION_LINE) ? line : "";
    }

    /**
     * Compares lowercase constant names exactly. A null or uppercase input therefore finds no
     * match and returns null.
     */
    private static <T extends Enum<T>> T enumValue(T[] values, String name) {
        for (T value : values) {
            if (value.name().toLowerCase(Locale.ROOT).equals(name)) return value;
        }
        return null;
    }

    private static boolean validConversationText(String line, int maximumLength) {
        return validLine(line, maximumLength)
                && !line.contains("://") && !line.contains("www.");
    }

    /**
     * Rejects angle brackets, ISO control characters, format characters, separators and
     * surrogates, so any character outside the Basic Multilingual Plane fails. The line must also
     * contain a basic Cyrillic letter, Ё or ё, a Latin letter or a digit. An empty string always
     * fails.
     */
    private static boolean validLine(String line, int maximumLength) {
        if (line.length() > maximumLength) return false;
        boolean hasVisibleCharacter = false;
        for (int index = 0; index < line.length(); index++) {
            char value = line.charAt(index);
            int type = Character.getType(value);
            if (value == '<' || value == '>' || Character.isISOControl(value)
                    || type == Character.FORMAT || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || type == Character.SURROGATE) return false;
            if ((value >= 'А' && value <= 'я') || value == 'Ё' || value == 'ё'
                    || (value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z')
                    || Character.isDigit(value)) hasVisibleCharacter = true;
        }
        return hasVisibleCharacter;
    }

    /**
     * Checks currency before connecting, before and after opening the output, before reading the
     * status, on every read chunk and before decoding, returning null once the job is stale. A
     * non-200 status is thrown as HttpRetryException so that complete can report the code.
     */
    private static String post(String key, byte[] body, IsCurrent current) throws IOException {
        if (!current.get()) return null;
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                endpoint == null ? ENDPOINT : endpoint).openConnection();
        try {
            // When the endpoint property is set, the connection uses a socket factory built from
            // the certificate property instead of the default one.
            if (endpoint != null) connection.setSSLSocketFactory(
                    StandInTrust.only(System.getProperty(CERTIFICATE_PROPERTY)));
            // With redirects off, any 3xx reply arrives as a non-200 status and becomes a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // A connect or read timeout throws SocketTimeoutException, which complete reports as
            // no timely answer.
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PearlWalk-NPC/1");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            if (!current.get()) return null;
            try (OutputStream output = connection.getOutputStream()) {
                if (!current.get()) return null;
                output.write(body);
            }
            if (!current.get()) return null;
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new HttpRetryException("AITunnel", status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                int size = 0;
                while (current.get() && (read = input.read(buffer)) != -1) {
                    // A body that would grow past 8192 bytes is abandoned and returns null.
                    if (read > MAX_RESPONSE_BYTES - size) return null;
                    output.write(buffer, 0, read);
                    size += read;
                }
                // The strict decoder reports malformed UTF-8 as a CharacterCodingException, an
                // IOException, rather than replacing bytes.
                return current.get() ? StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(output.toByteArray())).toString() : null;
            }
        } finally {
            // Runs on every path, including the early stale returns and thrown errors.
            connection.disconnect();
        }
    }
}
