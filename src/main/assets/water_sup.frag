precision mediump float;
uniform vec3 uEye;
uniform vec4 uDayCycle;
varying vec3 vWorld;
varying vec4 vColor;
#ifdef CANAL_SURFACE
uniform sampler2D uDaylight;
varying vec2 vRipple;

void main() {
    vec3 view = normalize(uEye - vWorld);
    float fresnel = .2 + .6 * pow(1. - max(view.y, 0.), 3.);
    vec3 sky = texture2D(uDaylight, vec2(.5, .25)).rgb;
    vec3 color = mix(vColor.rgb, max(sky, vec3(.55, .65, .72)), fresnel) + .04 * (vRipple.x + vRipple.y);
    gl_FragColor = vec4(color * (1. - .55 * uDayCycle.x), vColor.a);
}
#else
varying vec3 vNormal;

void main() {
    vec3 n = normalize(vNormal), sun = normalize(vec3(uDayCycle.z, .92, uDayCycle.w)), view = normalize(uEye - vWorld);
    float light = (.5 + .5 * max(dot(n, sun), 0.)) * (1. - .55 * uDayCycle.x);
    float shine = .2 * pow(max(dot(reflect(-sun, n), view), 0.), 16.);
    gl_FragColor = vec4(vColor.rgb * light + shine, 1.);
}
#endif
