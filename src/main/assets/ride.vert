// Locations 0, 1 and 2 hold the position, the normal with the part in w, and the colour.
// Parts: 0 body, 1 painted body, 2 front wheel, 3 rear wheel, 4 steering.
attribute vec3 aPos;
attribute vec4 aUv;
attribute vec4 aColor;
uniform mat4 uVP;
uniform vec4 uBody;
uniform vec4 uMotion;
uniform vec4 uWheel;
uniform vec4 uWheelGround;
uniform vec4 uSurface;
uniform vec4 uPaint;
uniform float uCabinHeight;
uniform vec4 uBikeSteering;
uniform vec4 uBodyDent;
uniform vec2 uBodyDentNormal;
varying vec3 vNormal;
varying vec3 vWorld;
varying vec4 vColor;

vec2 rot(vec2 v, float angle) {
    float c = cos(angle), s = sin(angle);
    return vec2(c * v.x - s * v.y, s * v.x + c * v.y);
}

void main() {
    float part = floor(aUv.w * 127. + .5);
    vec3 p = aPos, n = aUv.xyz;
    if (part == 2. || part == 3.) {
        vec2 hub = vec2(uWheel.z, part == 2. ? uWheel.x : uWheel.y);
        p.yz = hub + rot(p.yz - hub, -uMotion.x);
        n.yz = rot(n.yz, -uMotion.x);
        vec2 ground = part == 2. ? uWheelGround.xy : uWheelGround.zw;
        p.y += clamp(p.x < 0. ? ground.x : ground.y, -.12, .12);
    }
    if (part == 2. || part == 4.) {
        float axis = mix(uWheel.x, uBikeSteering.y, uBikeSteering.w);
        vec2 pivot = vec2(part == 2. && uWheel.w > 0. ? sign(p.x) * uWheel.w : 0., axis);
        p.xz = pivot + rot(p.xz - pivot, -uMotion.y);
        n.xz = rot(n.xz, -uMotion.y);
    }
    float roll = uMotion.w + uSurface.y;
    p.xy = rot(p.xy, roll);
    n.xy = rot(n.xy, roll);
    p.yz = rot(p.yz, uSurface.z);
    n.yz = rot(n.yz, uSurface.z);
    float c = cos(uBody.w), s = sin(uBody.w);
    vec3 world = uBody.xyz + vec3(c * p.x - s * p.z, p.y, s * p.x + c * p.z);
    if (part < 2. && uBodyDent.w > 0.)
        world.xz -= uBodyDentNormal * uBodyDent.w * .12 * max(0., 1. - distance(world, uBodyDent.xyz) / .7);
    vNormal = vec3(c * n.x - s * n.z, n.y, s * n.x + c * n.z);
    vWorld = world;
    vec3 color = part == 1. ? mix(aColor.rgb, uPaint.rgb, uPaint.a) : aColor.rgb;
    vColor = vec4(color * (aPos.y > uCabinHeight + .45 && part < 2. ? .92 : 1.), aColor.a);
    gl_Position = uVP * vec4(world, 1.);
}
