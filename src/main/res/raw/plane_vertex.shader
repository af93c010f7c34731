uniform mat4 u_Model;
uniform mat4 u_ModelViewProjection;
uniform mat2 u_PlaneUvMatrix;
attribute vec3 a_XZPositionAlpha;
varying vec3 v_TexCoordAlpha;
void main() {
    vec4 local_pos = vec4(a_XZPositionAlpha.x, 0.0, a_XZPositionAlpha.y, 1.0);
    vec4 world_pos = u_Model * local_pos;
    v_TexCoordAlpha = vec3(u_PlaneUvMatrix * world_pos.xz, a_XZPositionAlpha.z);
    gl_Position = u_ModelViewProjection * local_pos;
}
