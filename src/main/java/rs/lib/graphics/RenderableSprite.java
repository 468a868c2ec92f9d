/*
 * Base for sprites that draw themselves with GL. render builds the final matrix from the world
 * transform and the incoming MVP matrix, remembers the stage, and passes the matrix to doRender.
 */
package rs.lib.graphics;

import android.opengl.Matrix;

public abstract class RenderableSprite extends DisplayObject {
    private final float[] myTranspose = new float[16];
    private final float[] myTransform4 = new float[16];
    private Stage myRenderer = null;

    protected abstract void doInit();

    protected abstract void doRender(float[] mvpMatrix);

    protected void render(Stage renderer, float[] mvpMatrix) {
        GlMatrix.convert(getWorldTransform(), myTransform4);
        Matrix.transposeM(myTranspose, 0, myTransform4, 0);
        // The world transform is transposed before the multiply, so the result is mvp times that
        // transposed matrix.
        Matrix.multiplyMM(myTransform4, 0, mvpMatrix, 0, myTranspose, 0);

        myRenderer = renderer;
        doRender(myTransform4);
    }

    @Override
    protected void doDispose() {
        if (myRenderer != null) {
            myRenderer.removeSprite(this);
        }
        myRenderer = null;
    }

    /**
     * Returns false until the first render call has recorded a stage to bind through.
     */
    protected boolean bindBaseTexture(GlTexture texture, int u) {
        if (myRenderer == null) {
            return false;
        }
        return myRenderer.bindTexture(texture, u);
    }
}
