precision mediump float;
uniform vec4 uDay;
uniform vec3 uEye;
varying vec3 vNormal;
varying vec3 vWorld;
varying vec4 vColor;
varying float vGlow;

void main() {
    if (vColor.a < 1.) { gl_FragColor = vec4(0., 0., 0., vColor.a); return; }
    vec3 n = normalize(vNormal), sun = normalize(vec3(uDay.z, .92, uDay.w)), view = normalize(uEye - vWorld);
    float light = (.45 + .55 * max(dot(n, sun), 0.)) * (1. - .55 * uDay.x);
    float shine = .3 * pow(max(dot(reflect(-sun, n), view), 0.), 20.);
    gl_FragColor = vec4(vColor.rgb * light + shine + vColor.rgb * vGlow, 1.);
}
