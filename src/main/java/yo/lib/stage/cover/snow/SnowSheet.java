/*
 * Draws a field of snow particles as textured quads in a single GL draw call. Particle positions,
 * sizes, tiles and fall rates are generated once on the CPU into interleaved buffers. The vertex
 * shader animates the particles from one time-based uniform. Setters that change the geometry
 * (size, density, mode, enabled, visible) drop the buffers and schedule a deferred rebuild.
 * doRender rotates the sprite toward the wind and advances a clock that only moves while playing.
 * doInit must create the shader program before anything is drawn.
 */
package yo.lib.stage.cover.snow;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.action.DeferredAction;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.RenderableSprite;
import rs.lib.graphics.GlShaders;

public class SnowSheet extends RenderableSprite
{
	/**
	 * The shader computes x = uConstant * rate + phase, then adds fract(x) * travel - travel/2 to
	 * y. Each particle therefore loops vertically over its travel length, centred on 0, and wraps
	 * back to the start.
	 */
	private static final String vsSource = 
			"attribute vec2 aVertexPosition;" +
	        "attribute vec2 aTexCoord;" +
	        "attribute vec3 aVertexData;" +
	        "uniform mat4 uMVMatrix;" +
	        "uniform float uConstant;" +
	        
	        "varying vec2 vTexCoord;" +
	        
	        "void main(void) {" +
	        "    float x = uConstant * aVertexData.y + aVertexData.x;" +
	        "    float y = aVertexPosition.y + (x - floor(x)) * aVertexData.z - aVertexData.z / 2.0;" +
	        "    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1.0, 1.0);" +
	        "    vTexCoord = aTexCoord;" +
	        "}";

	/**
	 * The sampled tile is multiplied by uColor, so the colour vector tints the snow and scales its
	 * alpha.
	 */
	private static final String fsSource = 
			"precision mediump float;" +
					
	        "varying vec2 vTexCoord;" +
	        
	        "uniform sampler2D uTexture;" +
	        "uniform vec4 uColor;" +
	        
	        "void main(void) {" +
	        "    gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;" +
	        "}";
	
	private static final int PARTICLE_SIZE = 8;		// size of snow particle
	/**
	 * Converts wind in metres per second into pixels for the tilt and speed in doRender.
	 */
	private static final int PIXELS_PER_METER = 40;
	
	private static final int        QUAD_VERTEX_COUNT = 4;	
	private static final int        INDEX_COUNT_PER_QUAD = 6; 
	/**
	 * Seven floats per vertex: position x,y; texture u,v; and phase, rate and travel, giving a
	 * stride of 28 bytes.
	 */
	private static final int        VERTEX_LENGTH = 7;
	/**
	 * The texture holds 16 tiles side by side along u, and each particle uses one of them.
	 */
	private static final int        PARTICLE_TILE_COUNT = 16;
	
	/**
	 * The rebuild is skipped while disabled or hidden. The buffers stay null, so nothing is drawn
	 * until a later invalidate runs this again.
	 */
	private final Runnable validate = new Runnable () {
		@Override
		public void run () {
			if(!myIsEnabled || !isVisible() ) return;
			totalUpdateVertices ();
			
		}};
	private DeferredAction myValidateAction;
	
	private int myLength; // needs at least to be a max length of diagonal
	private final float[] myColorVector = {1, 1, 1, 1};
	private float myDensity = 1.0f;
	private float myWindSpeedMs = 0f;
	private String myMode = "snow";
	private float myDpiScale = 1.0f;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	private long myPrevTime = 0;
	private long myTime = 0;
	private final GlTexture myTexture;
	private float myXCorrection = 0;
	private float myLastSpeedPps = 0;
	
	public SnowSheet(GlTexture texture)
	{
		myValidateAction = new DeferredAction(validate, "SnowSheet");
		// The clock is wall time divided by Log2.timeScale, and doRender uses the same formula.
		myPrevTime = (long)((double) System.currentTimeMillis()/Log2.timeScale);
		myTexture = texture;
		// Scale is dpi / 560 * 3. For example, 560 dpi gives 3 and 280 dpi gives 1.5.
		myDpiScale = AppUtils.dpi / (560.0f);
		myDpiScale *= 3;
	}

	@Override
	public void doInit () {
		createProgramAndUpload();
		invalidate ();
	}

	@Override
	protected void doDispose () {
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doRender (float[] mvMatrix) 
	{
		// After invalidate and before the deferred rebuild, both buffers are null, so that frame
		// is skipped.
		if(myVertexBuffer == null || myIndexBuffer == null) return;
		if(!bindBaseTexture(myTexture, 1)) return;
		
		GLES20.glUseProgram(myShader);
	
		// model view matrix
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, mvMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Horizontal drift comes from the wind, while vertical fall is fixed at 112 * scale. The
		// sprite is rotated to their direction, and their magnitude sets the speed. Example: no
		// wind with scale 3 gives angle 0 and speed 336.
		float dx = myWindSpeedMs*PIXELS_PER_METER*myDpiScale;
		float dy = 112.0f*myDpiScale;
		float speed = (float) Math.sqrt(dx*dx+dy*dy);
		float a = (float) Math.atan2(-dx, dy);
		setRotation(a);
		
		long time = (long) ((double) System.currentTimeMillis()/Log2.timeScale);
		// While paused, time is held at myPrevTime, so the delta is 0 and myTime stops advancing.
		if(!myIsPlay)
			time = myPrevTime;
		int timeDelta = (int)(time-myPrevTime);
		myPrevTime = time;
		myTime += timeDelta;

		// This keeps uConstant continuous when the speed changes. Example: at myTime 1000, speed
		// 100 gives 100000. If the speed becomes 150, the correction grows by 1000 * 50 = 50000,
		// so 150000 - 50000 is still 100000.
		if(myLastSpeedPps != speed)
		{
			float deltaSpeed = (speed - myLastSpeedPps);
			myLastSpeedPps = speed;
			myXCorrection += myTime*(deltaSpeed);
		}
		float constant = myTime*speed;
		GLES20.glUniform1f(myConstantUniform, constant - myXCorrection);
		
		GLES20.glUniform4f(myColorVectorUniform, myColorVector[0], myColorVector[1], myColorVector[2], myColorVector[3]);

		// vertex coordinates
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myVertexDataId);
		
		// All three attributes read the one interleaved buffer at float offsets 0, 2 and 4.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(2));
		GLES20.glVertexAttribPointer(myVertexDataId, 3, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(4));
		
		// Draws six indices per particle.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myVertexDataId);
	}

	public void setSize(int w, int h)
	{
		int length = (int) Math.sqrt(w*w + h*h);	// enough to cover whole rectangle at any rotation angle
		// An unchanged diagonal keeps the existing particles.
		if(myLength == length) return;
		myLength = length;
		invalidate();
	}

	public void setWindSpeedMs(float value)
	{
		// No rebuild is needed here, because wind only affects the rotation and speed computed in
		// doRender.
		if(myWindSpeedMs == value) return;
		myWindSpeedMs = value;
	}
	
	public void setDensity(float value)
	{
		if(myDensity == value) return;
		myDensity = value;
		invalidate();
	}
	
	/**
	 * Dropping both buffers stops drawing at once and schedules a regeneration through the
	 * deferred action.
	 */
	private void invalidate()
	{
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.invalidate();
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		if(isVisible() == isVisible) return;
		super.setVisible(isVisible);
		// Particles are rebuilt only on becoming visible. Hiding keeps the buffers.
		if(isVisible) invalidate();
	}

	public void setPlay(boolean value)
	{
		if(myIsPlay == value) return;
		myIsPlay = value;
	}
	
	public boolean getEnabled()
	{
		return myIsEnabled;
	}

	public void setEnabled(boolean value)
	{
		if(myIsEnabled == value) return;
		myIsEnabled = value;
		invalidate();
	}

	public void setMode(String value)
	{
		if(myMode == value) return;
		myMode = value;
		invalidate();
	}

	
	private void totalUpdateVertices()
	{
		// A zero length before the first setSize produces nothing. Buffers that already exist are
		// kept.
		if(myLength == 0) return;
		if(myVertexBuffer != null && myIndexBuffer != null) return;
		
		// The particle count divides by the square of dpi / 560. Example: length 1000, density 1
		// and 560 dpi give 0.001 * 1000000 = 1000 particles, while 280 dpi gives 4000.
		float meterPixelLength = AppUtils.dpi;
		float sheetMeterSize = meterPixelLength / 560.0f;
		float area = (float) myLength*myLength;
		
		// Count grows with area and density and falls with dpi; density 0 still gives at least
		// zero particles. Vertex indices are unsigned shorts, so the count is capped at 16384
		// particles (65536 vertices).
		final int numParticles = Math.min((int) Math.ceil( 0.001 * area * myDensity / (sheetMeterSize*sheetMeterSize) ), 65536 / QUAD_VERTEX_COUNT);

		final int numTextures = PARTICLE_TILE_COUNT;
		// Evaluates to 8, the base particle size before scaling.
		final int numTextureMeters = (int) Math.ceil(PARTICLE_SIZE);
		
	    // Create temp vertex buffer. 
		final int pSize = QUAD_VERTEX_COUNT * VERTEX_LENGTH;
	    float[] vArray = new float[numParticles * pSize];
	    // Create sequential indices buffer
	    final int iSize = INDEX_COUNT_PER_QUAD;
	    short[] iArray = new short[numParticles * iSize];
	    
	    int k = 0;
	    for(int i=0;i<numParticles;i++)
	    {
	    	// One random value picks the tile, the size and the fall rate, so higher tiles are
	    	// larger and fall faster.
	    	float rnd = (float) Math.random();
	    	double rndT = Math.floor(rnd * numTextures) / numTextures;
	    	float tx1 = (float) rndT;
	    	float tx2 = tx1 + 1.0f/(float)numTextures;

	    	// The size spans 6 * (0.25..1) * scale + 2 pixels. At scale 3, that runs from 6.5 to
	    	// 20.
	    	float rndSize = (float) (numTextureMeters-2.0) * (0.25f + 0.75f*rnd) * myDpiScale + 2.0f;
	    	float rndFalltime = myLength + rndSize;
			// The rate is (0.1..0.8) / (travel * 1000). Multiplied by uConstant (milliseconds
			// times speed), each particle moves 0.1 to 0.8 of the sheet speed per second; at speed
			// 336, that is about 34 to 269 pixels per second.
			rndFalltime = 1/(rndFalltime*1000/(0.1f + 0.7f*rnd));
	    	// A random phase in [0,1) spreads the particles along their loop. The x position is
	    	// spread across [-length/2, length/2).
	    	float rndYOffset = (float) Math.random();
	    	float rndXOffset = (float) Math.random() * myLength - myLength/2.0f;
	    	
	    	// frame vertices
	    	vArray[k++] = 0.0f + rndXOffset;
	    	vArray[k++] = 0.0f;
	    	vArray[k++] = tx1;
	    	vArray[k++] = 0.0f;
	    	vArray[k++] = rndYOffset;
	    	vArray[k++] = rndFalltime;
	    	vArray[k++] = myLength + rndSize;
	    	
	    	vArray[k++] = 0.0f + rndSize + rndXOffset;
	    	vArray[k++] = 0.0f;
	    	vArray[k++] = tx2;
	    	vArray[k++] = 0.0f;
	    	vArray[k++] = rndYOffset;
	    	vArray[k++] = rndFalltime;
	    	vArray[k++] = myLength + rndSize;
	    	
	    	vArray[k++] = 0.0f + rndXOffset;
	    	vArray[k++] = 0.0f + rndSize;
	    	vArray[k++] = tx1;
	    	vArray[k++] = 1.0f;
	    	vArray[k++] = rndYOffset;
	    	vArray[k++] = rndFalltime;
	    	vArray[k++] = myLength + rndSize;
	    	
	    	vArray[k++] = 0.0f + rndSize + rndXOffset;
	    	vArray[k++] = 0.0f + rndSize;
	    	vArray[k++] = tx2;
	    	vArray[k++] = 1.0f;
	    	vArray[k++] = rndYOffset;
	    	vArray[k++] = rndFalltime;
	    	vArray[k++] = myLength + rndSize;
	    }
	    
	    k = 0;
	    short i = 0;
	    // Each quad becomes triangles 0-1-2 and 1-3-2. The indices are cast to short and drawn as
	    // unsigned, which is why the particle count is capped.
	    for (int j=0;j<numParticles;j++)
	    {
		    // build the index list
	        iArray[k++] = (short) (0 + i);
	        iArray[k++] = (short) (1 + i);
	        iArray[k++] = (short) (2 + i);
	        iArray[k++] = (short) (1 + i);
	        iArray[k++] = (short) (3 + i);	        
	        iArray[k++] = (short) (2 + i);
	        
	        i += QUAD_VERTEX_COUNT;
	    }
	    
	    // GLES attribute and index pointers take direct buffers in native byte order. Resetting
	    // the position to 0 makes the reads start at the first element.
	    ByteOrder nativeOrder = ByteOrder.nativeOrder();
	    // buffer initialization
	    myIndexBuffer = ByteBuffer.allocateDirect(iArray.length * 2).order(nativeOrder).asShortBuffer();
	    myIndexBuffer.put(iArray);
	    ((Buffer) myIndexBuffer).position(0);
        
        myVertexBuffer = ByteBuffer.allocateDirect(vArray.length * 4).order(nativeOrder).asFloatBuffer();
        myVertexBuffer.put(vArray);
        ((Buffer) myVertexBuffer).position(0);
	}
	
	private int myShader;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myVertexDataId;
	private int myMatrixUniform;
	private int myConstantUniform;
	private int myColorVectorUniform;
	
	private ShortBuffer myIndexBuffer;
	private FloatBuffer myVertexBuffer;
	
	/**
	 * This needs a current GL context, so it runs from doInit. The attribute and uniform locations
	 * are cached for doRender.
	 */
	private void createProgramAndUpload() 
	{
		int vs = GlShaders.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
		int fs = GlShaders.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);
		
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myVertexDataId = GLES20.glGetAttribLocation(myShader, "aVertexData");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantUniform = GLES20.glGetUniformLocation(myShader, "uConstant");
		myColorVectorUniform = GLES20.glGetUniformLocation(myShader, "uColor");
	}
	
	/**
	 * Returns the live array, which SnowBox writes the tint into and doRender reads on every
	 * frame.
	 */
	public float[] getColorVector()
	{
		return myColorVector;
	}
}
