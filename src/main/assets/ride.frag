precision mediump float;
uniform vec3 uEye;
varying vec3 vNormal;
varying vec3 vWorld;
varying vec4 vColor;

void main() {
    vec3 n = normalize(vNormal), sun = normalize(vec3(.4, .9, .3)), view = normalize(uEye - vWorld);
    float light = .5 + .5 * max(dot(n, sun), 0.);
    float shine = .25 * pow(max(dot(reflect(-sun, n), view), 0.), 24.);
    gl_FragColor = vec4(vColor.rgb * light + shine, vColor.a);
}
