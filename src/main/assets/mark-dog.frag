precision mediump float;
uniform vec3 uSun;
uniform vec3 uEye;
uniform vec3 uLight;
uniform sampler2D uDogAtlas;
varying vec3 vNormal;
varying vec3 vColor;
varying vec2 vUv;
varying vec3 vWorld;

void main() {
    vec3 n = normalize(vNormal), sun = normalize(uSun), view = normalize(uEye - vWorld);
    float light = .45 + .55 * max(dot(n, sun), 0.) + .1 * pow(max(dot(reflect(-sun, n), view), 0.), 16.);
    gl_FragColor = vec4(texture2D(uDogAtlas, vUv).rgb * vColor * uLight * light, 1.);
}
