// Craft: position, normal with effects in w, colour. With CANAL_SURFACE the canal surface and
// wakes: aPos holds x, z and, for the surface, the depth, or for a wake, its alpha and edge side.
uniform mat4 uVP;
varying vec3 vWorld;
varying vec4 vColor;
#ifdef CANAL_SURFACE
attribute vec4 aPos;
uniform vec3 uSurface;
uniform vec2 uPhase;
uniform float uWake;
varying vec2 vRipple;

void main() {
    vec3 world = vec3(aPos.x, uSurface.z, aPos.y);
    float along = aPos.y - uSurface.y, across = aPos.x - uSurface.x;
    vRipple = vec2(sin(along * .9 + uPhase.x), sin(across * 1.3 + along * .4 + uPhase.y));
    vWorld = world;
    vColor = uWake > 0. ? vec4(.92, .96, 1., aPos.z * (1. - .5 * abs(aPos.w)))
                        : vec4(.18, .36, .42, .82 - .3 * exp(-aPos.z));
    gl_Position = uVP * vec4(world, 1.);
}
#else
attribute vec3 aPos;
attribute vec4 aNormal;
attribute vec4 aColor;
uniform mat4 uModel;
varying vec3 vNormal;

void main() {
    vec4 world = uModel * vec4(aPos, 1.);
    vNormal = (uModel * vec4(aNormal.xyz, 0.)).xyz;
    vWorld = world.xyz;
    vColor = aColor;
    gl_Position = uVP * world;
}
#endif
