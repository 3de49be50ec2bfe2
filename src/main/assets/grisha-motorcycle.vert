// Mesh at locations 0, 1 and 2: position, normal with the part in w, colour with the material in
// alpha. One instance: aOrigin (x, y, z, heading), aMovement (front spin, rear spin, lean, steer),
// aFinish (paint RGB, lights), aSurface (grade, pitch, brake light).
attribute vec3 aPos;
attribute vec4 aUv;
attribute vec4 aColor;
attribute vec4 aOrigin;
attribute vec4 aMovement;
attribute vec4 aFinish;
attribute vec3 aSurface;
uniform mat4 uVP;
uniform float uSport;
uniform vec3 uBearing;
uniform vec4 uWheels;
varying vec3 vNormal;
varying vec3 vWorld;
varying vec4 vColor;
varying float vGlow;

vec2 rot(vec2 v, float angle) {
    float c = cos(angle), s = sin(angle);
    return vec2(c * v.x - s * v.y, s * v.x + c * v.y);
}

void main() {
    float part = floor(aUv.w * 127. + .5), material = floor(aColor.a * 255. + .5);
    vec3 p = aPos, n = aUv.xyz;
    if (part == 1. || part == 2.) {
        // The wheels turn about their hubs, given as radius and z in uWheels.
        vec2 hub = part == 1. ? uWheels.xy : uWheels.zw;
        float spin = part == 1. ? aMovement.x : aMovement.y;
        p.yz = hub + rot(p.yz - hub, -spin);
        n.yz = rot(n.yz, -spin);
    }
    if (part == 1. || part == 3.) {
        // Steering turns about the head tube: uBearing holds its height, its z and its rake.
        vec2 pivot = vec2(uBearing.x, uBearing.y);
        p.yz = pivot + rot(p.yz - pivot, -uBearing.z);
        n.yz = rot(n.yz, -uBearing.z);
        p.xz = vec2(0., pivot.y) + rot(p.xz - vec2(0., pivot.y), -aMovement.w);
        n.xz = rot(n.xz, -aMovement.w);
        p.yz = pivot + rot(p.yz - pivot, uBearing.z);
        n.yz = rot(n.yz, uBearing.z);
    }
    if (material != 7.) {
        p.xy = rot(p.xy, aMovement.z);
        n.xy = rot(n.xy, aMovement.z);
        p.yz = rot(p.yz, aSurface.y);
        n.yz = rot(n.yz, aSurface.y);
    }
    float c = cos(aOrigin.w), s = sin(aOrigin.w);
    vec3 world = aOrigin.xyz + vec3(c * p.x - s * p.z, p.y, s * p.x + c * p.z);
    vNormal = vec3(c * n.x - s * n.z, n.y, s * n.x + c * n.z);
    vWorld = world;
    vec3 color = material == 1. ? aFinish.rgb * mix(1., 1.1, uSport) : aColor.rgb;
    vGlow = material == 3. ? aFinish.w : material == 4. ? .3 + .7 * aSurface.z : 0.;
    vColor = vec4(color, material == 7. ? .45 : 1.);
    gl_Position = uVP * vec4(world, 1.);
}
