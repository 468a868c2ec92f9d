/*
 * Draws falling rain as one batch of thin textured quads, animating the fall in the vertex shader
 * rather than on the CPU. Size or density changes clear the buffers and schedule a deferred
 * rebuild; the rebuild runs only while the sheet is enabled and visible. Each frame, doRender
 * rotates the sprite to follow the wind and passes one running value, time multiplied by speed, to
 * the shader. The shader wraps that value with fract to place every drop within its own fall span.
 * Nothing is drawn until doInit has built the program and the vertex and index buffers exist.
 */
package yo.lib.stage.cover.rain;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Log2;
import rs.lib.graphics.GlShaders;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RenderableSprite;
import rs.lib.action.DeferredAction;

public class RainSheet extends RenderableSprite {
	private static final int PARTICLE_TILE_COUNT = 16;
	private static final int PARTICLE_WIDTH = 1;
	private static final int PARTICLE_HEIGHT = 64;
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final float PIXELS_PER_METER = 60;
	private static final float DROP_SPEED = 10;
	/**
	 * Floats per vertex, in this order: x, y, u, v, phase offset, period, fall span and alpha. The
	 * render stride is 32 bytes, and the offsets 0, 2, 4, 5, 6 and 7 passed to position() must
	 * follow this order.
	 */
	private static final int VERTEX_LENGTH = 8;
	/**
	 * Each drop moves from its base y by fract(uData * aPeriod + aOrtOffset) * aDeltaY, minus half
	 * the span. It therefore sweeps its span and wraps back to the start, and uData alone drives
	 * the motion of every drop.
	 */
	private static final String vsSource =
	"attribute vec2 aVertexPosition;" +
	"attribute vec2 aTexCoord;" +
	"attribute float aOrtOffset;" +
	"attribute float aPeriod;" +
	"attribute float aDeltaY;" +
	"attribute float aAlpha;" +
	"" +
	"varying float vAlpha;" +
	"uniform float uData;" +
	"uniform mat4 uMVMatrix;" +
	"varying vec2 vTexCoord;" +
	"" +
	"void main() {" +
	"    float k = uData * aPeriod + aOrtOffset;" +
	"    float y = aVertexPosition.y + fract(k) * aDeltaY - aDeltaY / 2.0;" +
	"    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1, 1);" +
	"    vTexCoord = aTexCoord;" +
	"    vAlpha = aAlpha;" +
	"}";

	private static final String fsSource = "" +
	"precision mediump float;" +
	"varying vec2 vTexCoord;" +
	"uniform sampler2D uTexture;" +
	"uniform float uAlpha;" +
	"varying float vAlpha;" +
	"void main() {" +
	"    gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(vec3(1, 1, 1), uAlpha * vAlpha);" +
	"}";

	private int myShader;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myOrtOffsetId;
	private int myPeriodId;
	private int myDeltaYId;
	private int myAlphaId;
	private int myMatrixUniform;
	private int myDataUniform;
	private int myAlphaUniform;

	private ShortBuffer myIndexBuffer;
	private FloatBuffer myVertexBuffer;
	private final GlTexture myTexture;
	private int myLength = 0;
	private float myDensity = 1;
	private float myWindSpeedMs = 0;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	private long myTime = 0;
	private long myPrevTime = 0;
	private float myXCorrection = 0;
	/**
	 * Speed from the previous frame, used to fold each speed change into myXCorrection.
	 */
	private float myLastSpeedPps = 0;
	private DeferredAction myValidateAction;

	public RainSheet(GlTexture base) {
		myShader = 0;
		myValidateAction = new DeferredAction(validate, "RainSheet");
		myTexture = base;
	}

	@Override
	public void doInit() {
		// Render uses the same scaled clock, so the first frame has a delta near zero.
		myPrevTime = (long)((double)System.currentTimeMillis() / Log2.timeScale);
		createProgramAndUpload();
		invalidateBuffers();
	}

	@Override
	protected void doDispose() {
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		if (!isVisible()) {
			return;
		}
		if (myVertexBuffer == null || myIndexBuffer == null) {
			return;
		}
		// Texture unit 1; the frame is skipped while the texture cannot be bound.
		if (!bindBaseTexture(myTexture, 1)) {
			return;
		}
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Example: wind 5 m/s gives vx 300 and vy 600 px/s, so the speed is about 670.8 px/s and
		// the rotation is atan2(-300, 600), about -0.46 rad.
		float vx = myWindSpeedMs * PIXELS_PER_METER;
		float vy = DROP_SPEED * PIXELS_PER_METER;
		float speedPps = (float)Math.sqrt(vx * vx + vy * vy);
		float rotation = (float)Math.atan2(-vx, vy);
		setRotation(rotation);
		long time = (long)((double)System.currentTimeMillis() / Log2.timeScale);
		// A paused sheet reuses the previous time, so the delta is 0 and the drops freeze in
		// place.
		if (!myIsPlay) {
			time = myPrevTime;
		}
		int deltaTime = (int)(time - myPrevTime);
		myPrevTime = time;

		// this will be bound to float, so we should keep it add-only
		myTime += deltaTime;
		if (myTime > 0x0FFFFFFF) {
			myTime = 0;
		}
		// Keeps uData continuous when speed changes. At time T the correction grows by T*(s1 -
		// s0), so T*s1 - correction still equals the old T*s0 - correction and the drops do not
		// jump.
		if (myLastSpeedPps != speedPps) {
			float ds = speedPps - myLastSpeedPps;
			myLastSpeedPps = speedPps;
			myXCorrection += (float)myTime * ds;
		}
		GLES20.glUniform1f(myDataUniform, (float)myTime * speedPps - myXCorrection);
		GLES20.glUniform1f(myAlphaUniform, getAlpha());
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myOrtOffsetId);
		GLES20.glEnableVertexAttribArray(myPeriodId);
		GLES20.glEnableVertexAttribArray(myDeltaYId);
		GLES20.glEnableVertexAttribArray(myAlphaId);
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myOrtOffsetId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(4));
		GLES20.glVertexAttribPointer(myPeriodId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(5));
		GLES20.glVertexAttribPointer(myDeltaYId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(6));
		GLES20.glVertexAttribPointer(myAlphaId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(7));
		// Draws every quad at once: six indices per particle.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myOrtOffsetId);
		GLES20.glDisableVertexAttribArray(myPeriodId);
		GLES20.glDisableVertexAttribArray(myDeltaYId);
		GLES20.glDisableVertexAttribArray(myAlphaId);
	}

	public void setSize(int width, int height) {
		// Uses the diagonal as both the sheet width and the fall span. For example, 600x800 gives
		// 1000.
		int length = (int)Math.sqrt(width * width + height * height);
		if (myLength == length) {
			return;
		}
		myLength = length;
		invalidateBuffers();
	}

	/**
	 * Wind is read every frame in doRender, so changing it needs no rebuild.
	 */
	public void setWindSpeedMs(float speedMs) {
		if (myWindSpeedMs == speedMs) {
			return;
		}
		myWindSpeedMs = speedMs;
	}

	/**
	 * Particle count depends on density, so the buffers are rebuilt.
	 */
	public void setDensity(float density) {
		if (myDensity == density) {
			return;
		}
		myDensity = density;
		invalidateBuffers();
	}

	/**
	 * Must run where GLES20 calls are valid. The attribute and uniform names looked up here have
	 * to match the shader sources exactly.
	 */
	private void createProgramAndUpload() {
		int vs = GlShaders.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
		int fs = GlShaders.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myOrtOffsetId = GLES20.glGetAttribLocation(myShader, "aOrtOffset");
		myPeriodId = GLES20.glGetAttribLocation(myShader, "aPeriod");
		myDeltaYId = GLES20.glGetAttribLocation(myShader, "aDeltaY");
		myAlphaId = GLES20.glGetAttribLocation(myShader, "aAlpha");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
		myAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}

	private final Runnable validate = new Runnable() {
		public void run() {
			// A skipped build is retried later, because setVisible(true) and setEnabled schedule
			// this action again.
			if (!myIsEnabled || isVisible() == false) {
				return;
			}
			totalUpdateVertices();
		}
	};

	/**
	 * Builds both buffers only when they are null and the length is nonzero. invalidateBuffers
	 * clears them to force this rebuild.
	 */
	private void totalUpdateVertices() {
		if (myLength == 0) {
			return;
		}
		if (myVertexBuffer != null && myIndexBuffer != null) {
			return;
		}
		float columnSpacing = 0.002f;
		float ds = Log2.timeScale;
		float a = myLength;
		float m = myLength;
		// The particle count grows with the square of the diagonal. Example: length 1000 at
		// density 1 gives 2000 particles and 8000 vertices. Indices are stored as unsigned shorts,
		// so the count is capped at 16384 particles (65536 vertices).
		int maxParticleCount = Math.min((int)Math.ceil(a * m * columnSpacing * myDensity), 65536 / QUAD_VERTEX_COUNT);
		Point2 leftTop = new Point2(-PARTICLE_WIDTH * 0.5f, 0);
		Point2 rightTop = new Point2(PARTICLE_WIDTH * 0.5f, 0);
		Point2 leftBottom = new Point2(-PARTICLE_WIDTH * 0.5f, PARTICLE_HEIGHT);
		Point2 rightBottom = new Point2(PARTICLE_WIDTH * 0.5f, PARTICLE_HEIGHT);
		float x0 = 0;
		float y0 = 0;
		// Width of one texture tile in u. With 16 tiles and next power of two 16, it is 16 / 16 /
		// 16 = 0.0625.
		float texSpXStep = (float)PARTICLE_TILE_COUNT / getNextPowerOfTwo(PARTICLE_TILE_COUNT) / (float)PARTICLE_TILE_COUNT;
		// four vertices per particle quad
		float[] vertices = new float[maxParticleCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
		int vertexIdx = 0;
		float M = 0;
		for (int i = 0; i < maxParticleCount; ++i) {
			// Always 0, so every drop samples the first tile, u 0 to 0.0625.
			int skin = 0;
			float texSx = texSpXStep * (float)skin;
			float texSy = 0;
			float texEx = texSx + texSpXStep;
			float texEy = 1;
			float texSpX = texSx;
			float texSpY = texSy;

			// translate the vertices to a random position within the bounding box
			M = (float)Math.random();
			// x is spread uniformly over the sheet width, -a/2 to a/2. y0 is 0 for all drops, so
			// vertical spread comes only from the random phase coord_y.
			float x = x0 + (float)(Math.random() * a - a / 2);
			float y = y0;
			// The fall span adds the drop height, 64, so a drop can leave the sheet fully before
			// it wraps.
			float b = m + PARTICLE_HEIGHT;
			float coord_y = (float)Math.random();
			// Period is (2 + 2M) / (1000 * b). uData is milliseconds times px/s, so a drop covers
			// 2 to 4 times the speed in px/s. Example: speed 600, b 1064, M 0 gives about 1.13
			// wraps per second.
			float period = 1.0f / (1000f * b / (2f + M * 2f));
			// Per-drop alpha in [0.5, 1), multiplied in the fragment shader by the sprite alpha.
			float alpha = (float)(0.5 + Math.random() * 0.5);
			// Vertex order per quad is left-top, right-top, left-bottom, right-bottom. All four
			// vertices share the same phase, period, span and alpha, so the quad moves as one
			// piece.
			vertices[vertexIdx + 0] = leftTop.x + x;
			vertices[vertexIdx + 1] = leftTop.y + y;
			vertices[vertexIdx + 2] = texSpX;
			vertices[vertexIdx + 3] = texSpY;
			vertices[vertexIdx + 4] = coord_y;
			vertices[vertexIdx + 5] = period;
			vertices[vertexIdx + 6] = b;
			vertices[vertexIdx + 7] = alpha;
			vertexIdx += VERTEX_LENGTH;
			vertices[vertexIdx + 0] = rightTop.x + x;
			vertices[vertexIdx + 1] = rightTop.y + y;
			vertices[vertexIdx + 2] = texEx;
			vertices[vertexIdx + 3] = texSpY;
			vertices[vertexIdx + 4] = coord_y;
			vertices[vertexIdx + 5] = period;
			vertices[vertexIdx + 6] = b;
			vertices[vertexIdx + 7] = alpha;
			vertexIdx += VERTEX_LENGTH;
			vertices[vertexIdx + 0] = leftBottom.x + x;
			vertices[vertexIdx + 1] = leftBottom.y + y;
			vertices[vertexIdx + 2] = texSpX;
			vertices[vertexIdx + 3] = texEy;
			vertices[vertexIdx + 4] = coord_y;
			vertices[vertexIdx + 5] = period;
			vertices[vertexIdx + 6] = b;
			vertices[vertexIdx + 7] = alpha;
			vertexIdx += VERTEX_LENGTH;
			vertices[vertexIdx + 0] = rightBottom.x + x;
			vertices[vertexIdx + 1] = rightBottom.y + y;
			vertices[vertexIdx + 2] = texEx;
			vertices[vertexIdx + 3] = texEy;
			vertices[vertexIdx + 4] = coord_y;
			vertices[vertexIdx + 5] = period;
			vertices[vertexIdx + 6] = b;
			vertices[vertexIdx + 7] = alpha;
			vertexIdx += VERTEX_LENGTH;
		}

		// VertexA, VertexB, VertexC, VertexB, VertexD, VertexC
		short[] indices = new short[maxParticleCount * 6];
		int indexIdx = 0;
		int firstVertex = 0;
		for (int i = 0; i < maxParticleCount; ++i) {
			indices[indexIdx + 0] = (short)(firstVertex + 0);
			indices[indexIdx + 1] = (short)(firstVertex + 1);
			indices[indexIdx + 2] = (short)(firstVertex + 2);
			indices[indexIdx + 3] = (short)(firstVertex + 1);
			indices[indexIdx + 4] = (short)(firstVertex + 3);
			indices[indexIdx + 5] = (short)(firstVertex + 2);
			indexIdx += 6;
			// Four vertices per quad. The 16384-particle cap keeps firstVertex within 65535, which
			// (short) then reads back as unsigned.
			firstVertex += QUAD_VERTEX_COUNT;
		}

		// Direct buffers in native order are passed straight to glVertexAttribPointer and
		// glDrawElements. Both are rewound to 0 after filling.
		ByteOrder byteOrder = ByteOrder.nativeOrder();
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(byteOrder).asShortBuffer();
		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);
		myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(byteOrder).asFloatBuffer();
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
	}

	/**
	 * Smears the highest set bit into every lower bit, then adds one. Example: 17 becomes 16, then
	 * 31, then 32; 16 becomes 15, then 16. Meant for positive n.
	 */
	private static int getNextPowerOfTwo(int n) {
		n -= 1;
		n = (n >> 1)  | n;
		n = (n >> 2)  | n;
		n = (n >> 4)  | n;
		n = (n >> 8)  | n;
		n = (n >> 16) | n;
		return n + 1;
	}

	/**
	 * Reschedules a build without clearing the buffers. The build does nothing if both buffers
	 * already exist.
	 */
	private void invalidate() {
		myValidateAction.schedule();
	}

	private void invalidateBuffers() {
		// Nulling both buffers also makes doRender skip frames until the rebuild finishes.
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.schedule();
	}

	@Override
	public void setVisible(boolean isVisible) {
		// A build skipped while the sheet was hidden is scheduled again when it becomes visible.
		if (isVisible() == isVisible) {
			return;
		}
		super.setVisible(isVisible);
		if (isVisible) {
			invalidate();
		}
	}

	public void setPlay(boolean isPlay) {
		if (myIsPlay == isPlay) {
			return;
		}
		myIsPlay = isPlay;
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) {
			return;
		}
		myIsEnabled = isEnabled;
		invalidate();
	}
}
