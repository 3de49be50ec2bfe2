// A lit pane with a party behind it. vPane is the pane-local point, uEye the eye in the same frame
// (along the wall, height above the pane centre, distance in front).
precision mediump float;
uniform vec3 uEye;
uniform float uPhase;
uniform float uNight;
varying mediump vec2 vPane;

void main() {
    vec2 inside = vPane + normalize(vec3(vPane - uEye.xy, -uEye.z)).xy * .6;
    float beat = .5 + .5 * sin(uPhase * 4.);
    vec3 party = .5 + .5 * cos(uPhase + inside.x * 2.2 + vec3(0., 2.1, 4.2));
    float frame = step(.06, .933 - abs(vPane.x)) * step(.06, .849 - abs(vPane.y));
    vec3 color = mix(vec3(.16, .17, .19), party * (.45 + .55 * beat) * mix(.55, 1.2, uNight), frame);
    gl_FragColor = vec4(color, 1.);
}
