attribute vec3 aPos;
attribute vec3 aNormal;
attribute vec2 aUv;
attribute vec4 aJoints;
attribute vec4 aColor;
attribute vec4 aWeights;
uniform mat4 uVP;
uniform vec3 uAt;
uniform vec2 uYaw;
uniform float uScale;
uniform vec4 uBones[MARK_BONE_ROWS];
varying vec3 vNormal;
varying vec3 vColor;
varying vec2 vUv;
varying vec3 vWorld;

vec3 bone(float joint, vec4 p) {
    int row = int(joint + .5) * 3;
    return vec3(dot(uBones[row], p), dot(uBones[row + 1], p), dot(uBones[row + 2], p));
}

void main() {
    vec4 p = vec4(aPos, 1.), n = vec4(aNormal, 0.);
    vec3 position = vec3(0.), normal = vec3(0.);
    for (int i = 0; i < 4; i++) {
        float weight = i == 0 ? aWeights.x : i == 1 ? aWeights.y : i == 2 ? aWeights.z : aWeights.w;
        float joint = i == 0 ? aJoints.x : i == 1 ? aJoints.y : i == 2 ? aJoints.z : aJoints.w;
        if (weight > 0.) { position += weight * bone(joint, p); normal += weight * bone(joint, n); }
    }
    position *= uScale;
    vec2 turned = vec2(uYaw.x * position.x - uYaw.y * position.z, uYaw.y * position.x + uYaw.x * position.z);
    vWorld = uAt + vec3(turned.x, position.y, turned.y);
    vNormal = vec3(uYaw.x * normal.x - uYaw.y * normal.z, normal.y, uYaw.y * normal.x + uYaw.x * normal.z);
    vColor = aColor.rgb;
    vUv = aUv;
    gl_Position = uVP * vec4(vWorld, 1.);
}
