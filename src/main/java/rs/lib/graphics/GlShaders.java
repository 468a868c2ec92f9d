package rs.lib.graphics;

import android.opengl.GLES20;

import rs.lib.Log2;

/**
 * Compiles the GL shaders of the sprites that draw themselves.
 */
public class GlShaders {
    /**
     * The shader of the type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER) compiled from the source;
     * 0 when it does not compile, and the error is logged.
     */
    public static int compileShader(String source, int type) {
        // Needs a current GL context on the calling thread.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A nonzero status means the shader compiled. On failure it is deleted, so a 0 result
        // leaves nothing to free.
        if (status[0] != 0) return shader;
        Log2.error("GlShaders.compileShader(), " + GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        return 0;
    }
}
