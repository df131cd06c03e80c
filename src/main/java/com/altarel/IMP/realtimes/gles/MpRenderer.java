/*
 * Draws one full-viewport quad per call from either a SurfaceTexture-backed external texture or an
 * ordinary 2D texture, passing the sampled color through a selectable color filter and a
 * transition. Each fragment shader is assembled from one template by splicing in a filter body and
 * a transition body, and is compiled twice, once with an external sampler and once with a 2D
 * sampler. initPrograms must run on a thread with a current GL context before any draw call: it
 * builds the two unfiltered programs once, and the filtered pair through rebuildPrograms, which
 * setFilter and setTransition call again when the source must change. The draw methods share
 * mvpMatrix, stMatrix and vertexBuffer as scratch state and fill uniforms from them just before
 * drawing. Every transition body reads a progress value in sAlpha and an isTopTexture flag, so two
 * sources drawn with the same sAlpha and opposite flags get complementary masks under the blend
 * mode set in rebuildPrograms.
 */
package com.altarel.IMP.realtimes.gles;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.util.TagLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture renderer that draws filtered compositions with shader-based transitions.
 */
@TargetApi(15)
public class MpRenderer {
    /**
     * Log tag shared by every message from this renderer, including the static shader helpers.
     */
    private static final String TAG = "RP-RT-Engine";

    /**
     * Shared by every program built here: positions go through uMVPMatrix, and texture coordinates
     * go through uSTMatrix, which holds the SurfaceTexture transform for external sources and a Y
     * flip for 2D sources.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uSTMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    // Fragment shader template; $(SAMPLER)$, $(FILTER)$ and $(TRANSITION)$ are substituted
    private static final String FILTER_HEADER =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform $(SAMPLER)$ sTexture;\n" +
                    "uniform float sAlpha;\n" +
                    "uniform bool isTopTexture;\n" +
                    "uniform int transitionSubType;\n" +
                    "uniform vec4 viewport;\n" +
                    "    vec4 filter(vec4 preFilter) {\n" +
                    "$(FILTER)$" +
                    "    }\n" +
                    "    vec4 transition() {\n" +
                    "$(TRANSITION)$" +
                    "    }\n" +
                    "void main() {\n" +
                    "    gl_FragColor = transition();\n" +
                    "}\n";

    /**
     * Identity filter body, spliced into the unfiltered programs and into the filtered ones when
     * the current filter has no case of its own.
     */
    private static final String NO_FILTER_FOOTER =
            "        return preFilter; \n";

    /**
     * Plain cross-fade body used by both unfiltered programs whatever the current transition is;
     * the top source is scaled by sAlpha and the bottom by 1 - sAlpha, e.g. 0.25 and 0.75, alpha
     * included, so the output stays premultiplied for the GL_ONE blend factor.
     */
    private static final String TRANSITION_FOOTER =
            "    vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                    "    if (isTopTexture) { \n" +
                    "        return postFilter * sAlpha;\n" +
                    "    } else { \n" +
                    "        return postFilter * (1.0 - sAlpha);\n" +
                    "    }\n";

    /**
     * Grayscale from a weighted sum whose weights add to 1.0, so white stays white; e.g. pure red
     * (1, 0, 0) becomes 0.3 on every channel. Alpha passes through.
     */
    private static final String BLACK_AND_WHITE_FOOTER =
            "        float color = preFilter.r * 0.3 + preFilter.g * 0.59 + preFilter.b * 0.11;\n" +
                    "        return vec4(color, color, color, preFilter.a);\n";

    /**
     * Each output channel is a weighted sum of all three inputs with no clamp in the shader, so
     * bright input can exceed 1.0; white gives rm = 0.393 + 0.769 + 0.189 = 1.351.
     */
    private static final String SEPIA_FOOTER =
            "        float rm = preFilter.r * 0.393 + preFilter.g * 0.769 + preFilter.b * 0.189;\n" +
                    "        float gm = preFilter.r * 0.349 + preFilter.g * 0.686 + preFilter.b * 0.168;\n" +
                    "        float bm = preFilter.r * 0.272 + preFilter.g * 0.534 + preFilter.b * 0.131;\n" +
                    "        return vec4(rm, gm, bm, preFilter.a);\n";

    /**
     * Red and green both become r + g - b and blue is doubled, with no clamp; e.g. (0.5, 0.4, 0.2)
     * gives (0.7, 0.7, 0.4).
     */
    private static final String AZURE_FOOTER =
            "        float rm = preFilter.r * 1.0 + preFilter.g * 1.0 + preFilter.b * -1.0;\n" +
                    "        float gm = preFilter.r * 1.0 + preFilter.g * 1.0 + preFilter.b * -1.0;\n" +
                    "        float bm = preFilter.b * 2.0;\n" +
                    "        return vec4(rm, gm, bm, preFilter.a);\n";

    /**
     * Red and green are scaled by 0.7, and blue is raised to at least 1.3 times the larger of red
     * and green, capped at 1.0; e.g. (0.5, 0.2, 0.1) gives (0.35, 0.14, 0.65).
     */
    private static final String NIGHT_FALL_FOOTER =
            "        float blueFactor = 1.3;\n" +
                    "        float nonBlueFactor = 0.7;\n" +
                    "        float rm = preFilter.r * nonBlueFactor;\n" +
                    "        float gm = preFilter.g * nonBlueFactor;\n" +
                    "        float bm = min(1.0, max(max(preFilter.r, preFilter.g)*blueFactor,preFilter.b));\n" +
                    "        return vec4(rm, gm, bm, preFilter.a);\n";

    /**
     * Pushes each channel away from the pixel's gray average by a factor of 2 and clamps to 0..1;
     * e.g. (0.6, 0.4, 0.2) has average 0.4 and gives (0.8, 0.4, 0.0).
     */
    private static final String VIBRANT_FOOTER =
            "        float avg = (preFilter.r+preFilter.g+preFilter.b)/3.0;\n" +
                    "        float intensity = 2.0;\n" +
                    "        float rm = max(min(avg + intensity * (preFilter.r - avg) , 1.0),0.0);\n" +
                    "        float gm = max(min(avg + intensity * (preFilter.g - avg) , 1.0),0.0);\n" +
                    "        float bm = max(min(avg + intensity * (preFilter.b - avg) , 1.0),0.0);\n" +
                    "        return vec4(rm, gm, bm, preFilter.a);\n";

    /**
     * Quantizes each channel to multiples of 1/5 by truncating with int(); e.g. 0.55 becomes
     * int(2.75) / 5 = 0.4, and only an input of exactly 1.0 reaches 1.0.
     */
    private static final String POSTER_FOOTER =
            "        float levels = 5.0;\n" +
                    "        float rm = float(int(preFilter.r*levels))/levels;\n" +
                    "        float gm = float(int(preFilter.g*levels))/levels;\n" +
                    "        float bm = float(int(preFilter.b*levels))/levels;\n" +
                    "        return vec4(rm, gm, bm, preFilter.a);\n";

    /**
     * Swaps red and blue, keeping green and alpha.
     */
    private static final String SURREAL_FOOTER =
            "        return vec4(preFilter.b, preFilter.g, preFilter.r, preFilter.a);\n";

    /**
     * Quantizes to multiples of 1/6 in the same way as POSTER_FOOTER, then rotates the channels:
     * output red takes quantized blue, green takes red and blue takes green.
     */
    private static final String AVANTGARDE_FOOTER =
            "        float levels = 6.0;\n" +
                    "        float rm = float(int(preFilter.r*levels))/levels;\n" +
                    "        float gm = float(int(preFilter.g*levels))/levels;\n" +
                    "        float bm = float(int(preFilter.b*levels))/levels;\n" +
                    "        return vec4(bm, rm, gm, preFilter.a);\n";

    /**
     * Four vertices drawn as a triangle strip cover clip space from -1 to 1, five floats each;
     * texture coordinates run 0..1 with V = 0 on the bottom edge.
     */
    private static final float[] QUAD_VERTICES = new float[] {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    /**
     * Direct copy of QUAD_VERTICES read by glVertexAttribPointer; draws move its position to 0 or
     * 3 to pick the attribute, so its position is shared state between draws.
     */
    private FloatBuffer vertexBuffer;
    /**
     * The filter and transition compiled into the filtered programs; rebuildPrograms switches on
     * both, so they must be non-null whenever it runs.
     */
    private RealTimesFilter currentFilter;
    private RealTimesTransition currentTransition;

    /**
     * The two unfiltered programs are built once in initPrograms and never rebuilt; all four
     * program fields stay null until that call.
     */
    private ShaderProgram oesProgram; // un-filtered ext pathway
    private ShaderProgram filteredOesProgram; // filtered ext pathway
    private ShaderProgram program2d; // un-filtered 2d pathway
    private ShaderProgram filteredProgram; // filtered 2d pathway

    // Model-view-projection matrix and SurfaceTexture transform matrix
    private float[] mvpMatrix = new float[16];
    /**
     * Both matrices are rewritten at the start of each draw: stMatrix receives the SurfaceTexture
     * transform in drawOesWith and a Y flip in draw2DWith, so neither keeps meaning between calls.
     */
    private float[] stMatrix = new float[16];

    // Transform matrices
    public static final float[] IDENTITY_MATRIX = new float[16];
    static {
        // Filled once when the class is loaded.
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    /**
     * Only stores the filter and transition and prepares CPU-side data; it issues no GL calls, so
     * it can run without a current context, and no program exists until initPrograms.
     */
    public MpRenderer(RealTimesFilter filter, RealTimesTransition transition) {
        this.currentFilter = filter;
        this.currentTransition = transition;
        // 20 floats at 4 bytes each give an 80-byte direct buffer in native byte order, as GL
        // reads it outside the Java heap.
        vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinding after put is needed, since put leaves the position at 20 and reads from there
        // would find no data.
        vertexBuffer.put(QUAD_VERTICES).position(0);
        // Starts as identity; each draw overwrites it before use.
        Matrix.setIdentityM(stMatrix, 0);
    }


    /**
     * Draws a viewport-sized mesh whose color can be sampled from an external texture via the SurfaceTexture.
     *
     * @param st the SurfaceTexture to sample from
     */
    public void drawExternal(SurfaceTexture st, int textureId, int[] viewport, boolean isTopTexture, float scale, int orientation, int transitionSubType, boolean noFilter) {
        // noFilter picks the program built with the identity filter and plain cross-fade, ignoring
        // the current filter and transition; otherwise the program rebuilt for them is used.
        // Either is null before initPrograms, and using it then throws NullPointerException.
        if (noFilter)
            drawOesWith(st, textureId, viewport, isTopTexture, scale, orientation, transitionSubType, oesProgram);
        else
            drawOesWith(st, textureId, viewport, isTopTexture, scale, orientation, transitionSubType, filteredOesProgram);
    }

    /**
     * Draws a viewport-sized mesh whose color can be sampled from an external texture via the SurfaceTexture.
     *
     * @param st the SurfaceTexture to sample from
     * @param program the shader program to use
     */
    private void drawOesWith(SurfaceTexture st, int textureId, int[] viewport, boolean isTopTexture, float scale, int orientation, int transitionSubType, ShaderProgram program) {
        // Copies the transform for the frame last latched by the SurfaceTexture, which maps the
        // quad's 0..1 coordinates onto the valid region of that frame.
        st.getTransformMatrix(stMatrix);

        GLES20.glUseProgram(program.program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // External textures need the GL_TEXTURE_EXTERNAL_OES target; the sampler uniform is never
        // set, so it keeps its default unit 0, which matches GL_TEXTURE0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Set up vertex buffer
        vertexBuffer.position(0);
        // Stride is 5 floats * 4 bytes = 20 bytes; with the buffer at 0, each vertex's X, Y, Z are
        // read.
        GLES20.glVertexAttribPointer(program.positionLocation, 3, GLES20.GL_FLOAT, false,5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.positionLocation);
        // Moving to float 3 makes the same buffer start at U, so texture coordinates read U, V
        // with the same 20-byte stride.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(program.texCoordLocation, 2, GLES20.GL_FLOAT, false,5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.texCoordLocation);

        // Rotate the quad by the orientation angle
        Matrix.setIdentityM(mvpMatrix, 0);
        // Here orientation is an angle in degrees, unlike the 1-8 cases of drawTexture2D; turning
        // about -Z makes positive angles clockwise on screen, e.g. 90 moves the corner (1, -1) to
        // (-1, -1).
        if (orientation != 0)
            Matrix.rotateM(mvpMatrix, 0, orientation, 0, 0, -1);
        GLES20.glUniformMatrix4fv(program.mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(program.stLocation, 1, false, stMatrix, 0);
        // scale becomes sAlpha, the transition progress; e.g. in the fade, 1.0 shows only the top
        // source and 0.0 only the bottom one.
        GLES20.glUniform1f(program.alphaLocation, scale);
        GLES20.glUniform1i(program.isTopLocation, isTopTexture ? 1 : 0);

        // These two uniforms exist only when the transition body reads them; GLSL drops unused
        // uniforms, glGetUniformLocation then gives -1, and the set is skipped.
        if (program.subTypeLocation >= 0)
            GLES20.glUniform1i(program.subTypeLocation, transitionSubType);

        // viewport must hold x, y, width, height; shaders subtract x, y from gl_FragCoord and
        // divide by width, height to get a 0..1 position, e.g. with {0, 0, 1080, 1920} pixel
        // column 540 gives 0.5.
        if (program.viewportLocation >= 0)
            GLES20.glUniform4f(program.viewportLocation, viewport[0], viewport[1], viewport[2], viewport[3]);

        // Draw quad
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinds the external texture from unit 0 after the draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Draws a viewport-sized mesh whose color is sampled from a 2D texture.
     *
     * @param textureId the texture to sample from
     * @param viewport  viewport[0] and viewport[1] are the bottom left x,y of viewport, [2] and [3] are width and height of viewport
     * @param isTopTexture If true then source texture is treated as the top texture, if false texture is treated as the bottom texture
     * @param scale Scale factor on alpha of source texture, used for fading
     * @param orientation orientation case (1-8) selecting rotation and mirroring
     * @param noFilter If true this call will draw unfiltered texture, if false this call will draw with filter
     */
    public void drawTexture2D(int textureId, int[] viewport, int vw, int vh, int width, int height, boolean isTopTexture, float scale, int orientation, int transitionSubType, float widthSpecBase, float heightSpecBase, boolean noFilter) {
        // Ratio of vw to width, e.g. vw 1280 and width 1920 give 0.667; draw2DWith uses these
        // ratios as the quad's translation, not as a scale.
        float scaleWidth = vw / (float)width;
        float scaleHeight = vh / (float)height;

        // Program choice follows the same rule as drawExternal, using the sampler2D programs.
        if (noFilter)
            draw2DWith(textureId, isTopTexture, scale, orientation, widthSpecBase, heightSpecBase, viewport, scaleWidth, scaleHeight, transitionSubType, program2d);
        else
            draw2DWith(textureId, isTopTexture, scale, orientation, widthSpecBase, heightSpecBase, viewport, scaleWidth, scaleHeight, transitionSubType, filteredProgram);
    }

    /**
     * Draws a viewport-sized mesh whose color is sampled from a 2D texture.
     *
     * @param shaderProgram the shader program to use
     */
    private void draw2DWith(int textureId, boolean isTopTexture, float scale, int orientation, float widthSpecBase, float heightSpecBase, int[] viewport, float scaleWidth, float scaleHeight, int transitionSubType, ShaderProgram shaderProgram) {
        GLES20.glUseProgram(shaderProgram.program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The sampler2D uniform also defaults to unit 0, so binding on GL_TEXTURE0 is enough.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Set up vertex buffer
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(shaderProgram.positionLocation, 3, GLES20.GL_FLOAT, false,5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderProgram.positionLocation);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(shaderProgram.texCoordLocation, 2, GLES20.GL_FLOAT, false,5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderProgram.texCoordLocation);

        // Orient and scale the quad, then offset it
        Matrix.setIdentityM(mvpMatrix, 0);

        // Orientation and scale come from the case number; a value outside 1-8 leaves the matrix
        // as identity with no scale at all.
        applyOrientation(orientation, 1.0f, 1.0f, widthSpecBase, heightSpecBase);

        // translateM multiplies on the right, so the offset acts on the vertices before the
        // orientation and scale already in the matrix; e.g. with case 1 and scales sx, sy, a
        // vertex x ends at (x + scaleWidth) * sx.
        Matrix.translateM(mvpMatrix, 0, scaleWidth, scaleHeight, 0.0f);

        GLES20.glUniformMatrix4fv(shaderProgram.mvpLocation, 1, false, mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
        // Flip Y and bring in 0.0->1.0 range
        stMatrix[5] = -stMatrix[5];
        // From identity, index 5 becomes -1 and index 13, the Y translation in column-major order,
        // becomes 1, so V maps to 1 - V: the bottom vertex (V = 0) samples V = 1 and the top
        // samples V = 0.
        stMatrix[13] = 1.0f - stMatrix[13];
        GLES20.glUniformMatrix4fv(shaderProgram.stLocation, 1, false, stMatrix, 0);
        GLES20.glUniform1f(shaderProgram.alphaLocation, scale);
        GLES20.glUniform1i(shaderProgram.isTopLocation, isTopTexture ? 1 : 0);

        if (shaderProgram.subTypeLocation >= 0)
            GLES20.glUniform1i(shaderProgram.subTypeLocation, transitionSubType);

        if (shaderProgram.viewportLocation >= 0)
            GLES20.glUniform4f(shaderProgram.viewportLocation, viewport[0], viewport[1], viewport[2], viewport[3]);

        // Draw quad
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    /**
     * Applies rotation/mirroring for the given orientation case and scales the quad.
     * The x and y arguments are not used.
     */
    private void applyOrientation(int orientation, float x, float y, float scaleX, float scaleY) {
        // rotateM and scaleM multiply on the right, so each vertex is scaled first, then mirrored,
        // then rotated.
        switch (orientation) {
            // No rotation or mirror.
            case 1:
                Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
                break;
            // Mirrored along X.
            case 2:
                Matrix.scaleM(mvpMatrix, 0, -1.0f, 1.0f, 0.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
                break;
            // Half turn.
            case 3:
                Matrix.rotateM(mvpMatrix, 0, 180.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
                break;
            // Half turn with the quad also mirrored along X.
            case 4:
                Matrix.rotateM(mvpMatrix, 0, 180.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, -1.0f, 1.0f, 1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
                break;
            // Cases 5 to 8 turn a quarter turn, after which the quad's local X lies along screen
            // Y, so scaleY goes on local X and scaleX on local Y to keep each scale on its screen
            // axis.
            case 5:
                Matrix.rotateM(mvpMatrix, 0, 90.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, -1.0f, 1.0f, 1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleY, scaleX, 1.0f);
                break;
            case 6:
                Matrix.rotateM(mvpMatrix, 0, 90.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleY, scaleX, 1.0f);
                break;
            case 7:
                Matrix.rotateM(mvpMatrix, 0, -90.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, -1.0f, 1.0f, 1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleY, scaleX, 1.0f);
                break;
            case 8:
                Matrix.rotateM(mvpMatrix, 0, -90.0f, 0.0f, 0.0f, -1.0f);
                Matrix.scaleM(mvpMatrix, 0, scaleY, scaleX, 1.0f);
                break;
            // Unknown orientation values, including 0, leave the matrix unchanged.
            default:
                break;
        }
    }

    /**
     * Needs a current GL context; builds the two unfiltered programs, then the filtered pair
     * through rebuildPrograms, which also turns on blending.
     */
    public void initPrograms() {
        // Unfiltered pathway - 2d
        program2d = createShaderProgram(buildFragmentSource(
                        FILTER_HEADER,
                        NO_FILTER_FOOTER,
                        TRANSITION_FOOTER, false)
        );

        // Unfiltered pathway - external OES
        oesProgram = createShaderProgram(buildFragmentSource(
                        FILTER_HEADER,
                        NO_FILTER_FOOTER,
                        TRANSITION_FOOTER, true)
        );

        rebuildPrograms();
    }

    public RealTimesTransition getTransition() {
        return currentTransition;
    }

    /**
     * Compares by reference, so only a different constant triggers a rebuild; only the filtered
     * programs are rebuilt, as the unfiltered pair never contains a filter. Deleting and compiling
     * programs needs a current GL context.
     */
    public void setFilter(RealTimesFilter filter) {
        if (filter == currentFilter) {
            TagLogger.debug(TAG, "MPRender: Requested filter already in use: " + filter.toString());
            return;
        }

        TagLogger.debug(TAG, "Setting filter to " + filter.toString());
        currentFilter = filter;
        rebuildPrograms();
    }

    /**
     * Same null and thread rules as setFilter. currentTransition must also be non-null, since the
     * check calls isAlphaFade on it.
     */
    public void setTransition(RealTimesTransition transition) {
        if (transition == currentTransition) {
            TagLogger.debug(TAG, "MPRender: Requested transition already in use: " + transition.toString());
            return;
        }
        TagLogger.debug(TAG, "MPRender: Setting transition to " + transition.toString());
        // A rebuild is skipped only when both the old and the new transition are alpha fades
        // or BLEND. In that case the filtered programs keep the shader source built for the
        // earlier transition.
        boolean forceReload = !((transition.isAlphaFade() || transition == RealTimesTransition.BLEND) && (currentTransition.isAlphaFade() || currentTransition == RealTimesTransition.BLEND));
        // Must be assigned before rebuildPrograms, which reads currentTransition to choose the
        // shader body.
        currentTransition = transition;

        if (forceReload) {
            TagLogger.info(TAG, "MPRender: Reloading shader program...");
            rebuildPrograms();
        }
    }

    /**
     * Replaces the three placeholders by plain text substitution, so each must appear in header
     * exactly where its text belongs.
     */
    private String buildFragmentSource(String header, String filter, String transition, boolean useOes) {
        String outThing = header.replace("$(FILTER)$", filter);
        outThing = outThing.replace("$(TRANSITION)$", transition);

        if (useOes) {
            // A #extension directive must precede all other code in the shader, so it is prepended
            // rather than substituted; with it, the bodies' texture2D calls also work on the
            // external sampler.
            outThing = "#extension GL_OES_EGL_image_external : require\n" + outThing;
            outThing = outThing.replace("$(SAMPLER)$", "samplerExternalOES");
        } else {
            // E.g. the header line becomes "uniform sampler2D sTexture;".
            outThing = outThing.replace("$(SAMPLER)$", "sampler2D");
        }

        return outThing;
    }

    /**
     * Deletes the current filtered programs, then compiles new ones from the current transition
     * and filter; a compile or link failure throws from createShaderProgram, leaving the field for
     * the failed program null.
     */
    private void rebuildPrograms() {
        if (filteredProgram != null && filteredProgram.program != 0) {
            GLES20.glDeleteProgram(filteredProgram.program);
            filteredProgram = null;
        }

        if (filteredOesProgram != null && filteredOesProgram.program != 0) {
            GLES20.glDeleteProgram(filteredOesProgram.program);
            filteredOesProgram = null;
        }

        String transitionShader;
        // Each case yields a body for transition(); every body reads sAlpha and isTopTexture, and
        // only some read viewport or transitionSubType.
        switch (currentTransition) {
            // Like FLASH, SWIPE, SQUARES and ACTION, this body first returns the filtered top
            // source unmasked when sAlpha is exactly 1.0.
            case BAR_SWIPE: // bar swipe
                // Splits the frame into 64-pixel bars, rows by default or columns when
                // transitionSubType > 1, and gives each bar a phase = sAlpha * (1 + smoothstep(0,
                // 64, bar * 3.2)). E.g. pixel row 200 is bar 3, fn 9.6, wave about 0.061, so at
                // sAlpha 0.5 phase is about 0.530. posX is the 0..1 position from the left, right,
                // bottom or top for subtypes 0 to 3; the top source shows where phase + posX >=
                // 1.0 and the bottom where it is less, so the two masks never overlap.
                transitionShader =
                        "    if (sAlpha == 1.00 && isTopTexture) return filter(texture2D(sTexture, vTextureCoord)); " +
                                "   vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    int barWidth = 64;\n" +
                                "    int bar = int(gl_FragCoord.y) / barWidth;\n" +
                                "    if (transitionSubType > 1) bar = int(gl_FragCoord.x) / barWidth;\n" +
                                "    float fn = float(bar) * 0.05 * float(barWidth);\n" +
                                "    float wave = smoothstep(0.0, float(barWidth), fn);\n" +
                                "    float scale = 1.0 + wave;\n" +
                                "    float phase = sAlpha * scale;\n" +
                                "    float posX = (gl_FragCoord.x - viewport.x) / viewport.z ;\n" +
                                "    if (transitionSubType == 1) posX = (viewport.z - (gl_FragCoord.x - viewport.x)) / viewport.z;\n" +
                                "    else if (transitionSubType == 2) posX = (gl_FragCoord.y - viewport.y) / viewport.w;\n" +
                                "    else if (transitionSubType == 3) posX = (viewport.w - (gl_FragCoord.y - viewport.y)) / viewport.w;\n" +
                                "    vec4 postTransition = postFilter;\n" +
                                "    if (phase + posX >= 1.0 != isTopTexture) {\n" +
                                "        postTransition = vec4(0,0,0,0);\n" +
                                "    } else  {\n" +
                                "        postTransition = postFilter;\n" +
                                "    }\n" +
                                "    return postTransition;\n";
                break;
            case CUT:
                // Hard switch at the midpoint: below sAlpha 0.5 only the bottom source is drawn,
                // from 0.5 up only the top, each at full strength; e.g. sAlpha 0.3 makes the top
                // transparent black.
                transitionShader =
                        "    vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    vec4 postTransition;\n" +
                                "    if (isTopTexture) { \n" +
                                "        if (sAlpha < 0.5) { postTransition = vec4(0,0,0,0); } else { postTransition = postFilter; }\n" +
                                "    } else { \n" +
                                "        if (sAlpha >= 0.5) { postTransition = vec4(0,0,0,0); } else { postTransition = postFilter; }\n" +
                                "    }\n" +
                                "    return postTransition;\n";
                break;
            case FLASH: // flash
                // Each source is shown only on its half of the progress, top at sAlpha >= 0.5 and
                // bottom below, with flashColor added at a strength peaking at 0.5: the smoothstep
                // falls from 1 at distance 0 to 0 at distance 0.6 from the midpoint and is then
                // cubed. At sAlpha 0.5 the center pixel gets (0.5 + 0) * 3 = 1.5 times flashColor
                // and a corner about 3.6 times, since the term grows with distance from the
                // center. The sum is not clamped in the shader.
                transitionShader =
                        "    if (sAlpha == 1.00 && isTopTexture) return filter(texture2D(sTexture, vTextureCoord)); " +
                                "   const float flashPhase = 0.6;\n" +
                                "    const float flashIntensity = 3.0;\n" +
                                "    const float flashZoomEffect = 0.5;\n" +
                                "    const float flashVelocity = 3.0;\n" +
                                "    const vec4 flashColor = vec4(0.5, 0.5, 1.0, 1.0);\n" +
                                "    vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    vec4 postTransition = vec4(0,0,0,0);\n" +
                                "    if (isTopTexture && sAlpha >= 0.5) { \n" +
                                "        float intensity = mix(1.0, 2.0*distance(vTextureCoord, vec2(0.5,0.5)), flashZoomEffect) * flashIntensity * pow (smoothstep(flashPhase, 0.0, distance(0.5, sAlpha)), flashVelocity);\n" +
                                "        postTransition = postFilter + intensity * flashColor;\n" +
                                "    } else if (!isTopTexture && sAlpha < 0.5) { \n" +
                                "        float intensity = mix(1.0, 2.0*distance(vTextureCoord, vec2(0.5,0.5)), flashZoomEffect) * flashIntensity * pow (smoothstep(flashPhase, 0.0, distance(0.5, sAlpha)), flashVelocity);\n" +
                                "        postTransition = postFilter + intensity * flashColor;\n" +
                                "    }\n" +
                                "    return postTransition;\n";
                break;
            case SWIPE: // swipe
                // v picks the sweep direction per subtype (0 +X, 1 -X, 2 +Y, 3 -Y) and p is the
                // 0..1 viewport position. For subtype 0, d = 0.5 and m = smoothstep(-0.5, 0, p.x -
                // 1.5 * sAlpha), a soft edge half the frame wide moving rightward; e.g. sAlpha 0.5
                // at p.x 0.5 gives m = 0.5. At sAlpha 0 every pixel has m = 1 (bottom only), at
                // sAlpha 1 every pixel has m = 0 (top only).
                transitionShader =
                        "    if (sAlpha == 1.00 && isTopTexture) return filter(texture2D(sTexture, vTextureCoord)); " +
                                "   vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    const vec2 center = vec2(0.5, 0.5);\n" +
                                "    vec2 v = normalize(vec2(1,0));\n" +
                                "    if (transitionSubType == 1) v = normalize(vec2(-1,0));\n" +
                                "    else if (transitionSubType == 2) v = normalize(vec2(0,1));\n" +
                                "    else if (transitionSubType == 3) v = normalize(vec2(0,-1));\n" +
                                "    vec2 p = vec2((gl_FragCoord.x - viewport.x) / viewport.z, (gl_FragCoord.y - viewport.y) / viewport.w);\n" +
                                "    v = v / (abs(v.x)+abs(v.y));\n" +
                                "    float d = v.x * center.x + v.y * center.y;\n" +
                                "    float m = smoothstep(-0.5, 0.0, v.x * p.x + v.y * p.y - (d - 0.5 + sAlpha * (1.0 + 0.5)));\n" +
                                "    if (!isTopTexture) { \n" +
                                "        return postFilter * m;\n" +
                                "    } else { \n" +
                                "        return postFilter * (1.0 - m);\n" +
                                "    }\n";
                break;
            case SQUARES: // Squares
                // Divides the viewport into a 10 x 10 grid and derives a per-cell r from sin of
                // the product of the cell indices; m = smoothstep(0, 1, sAlpha^2 / r), so cells
                // fill at different rates. Cells in the first row or column have a product of 0,
                // giving r = fract(-0.1) = 0.9; at sAlpha 0.5 such a cell has m = smoothstep(0, 1,
                // 0.278), about 0.19. The top source is scaled by m, the bottom by 1 - m.
                transitionShader =
                        "    if (sAlpha == 1.00 && isTopTexture) return filter(texture2D(sTexture, vTextureCoord)); " +
                                "   vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    vec2 p = vec2((gl_FragCoord.x - viewport.x) / viewport.z, (gl_FragCoord.y - viewport.y) / viewport.w);\n" +
                                "    vec2 co = floor(vec2(10,10) * p);\n" +
                                "    float r = fract(sin(co.x * co.y * 12.9898) - 0.1);\n" +
                                "    float m = smoothstep(0.0, 1.0, sAlpha * sAlpha / r);\n" +
                                "    if (isTopTexture) {" +
                                "        return postFilter * m;\n" +
                                "    } else {" +
                                "        return postFilter * (1.0 - m);\n" +
                                "    }\n";
                break;
            case ACTION: // action
                // Works in 16-pixel blocks from the viewport origin; each block gets an offset of
                // (fract(uv_noise) - 0.5) * 0.3, within plus or minus 0.15, shifted as sAlpha
                // changes, and red, green and blue sample at 0.1, 0.2 and 0.125 times it,
                // splitting the colors. The split, opaque image is shown for the bottom source
                // while smoothstep(0, 1, sAlpha) lies between 0.1 and 0.4, and for the top between
                // 0.6 and 0.9; otherwise the body falls back to the plain fade.
                transitionShader =
                        "    if (sAlpha == 1.00 && isTopTexture) return filter(texture2D(sTexture, vTextureCoord)); " +
                                "   vec2 block = floor(vec2((gl_FragCoord.x - viewport.x),(gl_FragCoord.y - viewport.y))/vec2(16));\n" +
                                "    vec2 uv_noise = block / vec2(64);\n" +
                                "    uv_noise += floor(vec2(sAlpha) * vec2(1200.0, 3500.0)) / vec2(64);\n" +
                                "    float block_tresh = pow(fract(sAlpha * 1200.0), 2.0) * 0.2;\n" +
                                "    float line_tresh = pow(fract(sAlpha * 2200.0), 3.0) * 0.7;\n" +
                                "    vec2 red = vTextureCoord, green = vTextureCoord, blue = vTextureCoord;\n" +
                                "    vec2 dist = (fract(uv_noise) - 0.5) * 0.3;\n" +
                                "    red += dist * 0.1;\n" +
                                "    green += dist * 0.2;\n" +
                                "    blue += dist * 0.125;\n" +
                                "    vec4 postTransition;\n" +
                                "    postTransition.r = filter(texture2D(sTexture,red)).r;\n" +
                                "    postTransition.g = filter(texture2D(sTexture,green)).g;\n" +
                                "    postTransition.b = filter(texture2D(sTexture,blue)).b;\n" +
                                "    postTransition.a = 1.0;\n" +
                                "    float smoothed = smoothstep(0.0, 1.0, sAlpha);\n" +
                                "    if((smoothed < 0.4 && smoothed > 0.1 && !isTopTexture)) {\n" +
                                "        return postTransition;\n" +
                                "    } else if ((smoothed > 0.6 && smoothed < 0.9 && isTopTexture)) {\n" +
                                "        return postTransition;\n" +
                                "    } else {\n" +
                                "        if (isTopTexture) return filter(texture2D(sTexture,vTextureCoord)) * sAlpha;\n" +
                                "        else return filter(texture2D(sTexture,vTextureCoord)) * (1.0 - sAlpha);\n" +
                                "    }\n";
                break;
            // Covers every transition without its own case, BLEND included, with the same
            // cross-fade as TRANSITION_FOOTER.
            default: // simple fade
                // Send back filter texture, mask alpha value
                transitionShader =
                        "    vec4 postFilter = filter(texture2D(sTexture, vTextureCoord));\n" +
                                "    if (isTopTexture) { \n" +
                                "        return postFilter * sAlpha;\n" +
                                "    } else { \n" +
                                "        return postFilter * (1.0 - sAlpha);\n" +
                                "    }\n";
                break;
        }

        String oesTemp;
        String tempShader;

        // Creating filter fragment shader
        switch (currentFilter) {
            // Each case splices the same filter body into both sampler variants, so the external
            // and 2D programs always match.
            case SEPIA:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        SEPIA_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        SEPIA_FOOTER,
                        transitionShader, false);
                break;
            case AZURE:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        AZURE_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        AZURE_FOOTER,
                        transitionShader, false);
                break;
            case NIGHT_FALL:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        NIGHT_FALL_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        NIGHT_FALL_FOOTER,
                        transitionShader, false);
                break;
            case VIBRANT:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        VIBRANT_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        VIBRANT_FOOTER,
                        transitionShader, false);
                break;
            case POSTER:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        POSTER_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        POSTER_FOOTER,
                        transitionShader, false);
                break;
            case BLACK_AND_WHITE:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        BLACK_AND_WHITE_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        BLACK_AND_WHITE_FOOTER,
                        transitionShader, false);
                break;
            case SURREAL:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        SURREAL_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        SURREAL_FOOTER,
                        transitionShader, false);
                break;
            case AVANTGARDE:
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        AVANTGARDE_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        AVANTGARDE_FOOTER,
                        transitionShader, false);
                break;
            // Any filter without its own case gets the identity body.
            default: // none
                oesTemp = buildFragmentSource(FILTER_HEADER,
                        NO_FILTER_FOOTER,
                        transitionShader, true);

                tempShader = buildFragmentSource(FILTER_HEADER,
                        NO_FILTER_FOOTER,
                        transitionShader, false);
                break;
        }

        // Program for OES textures
        filteredOesProgram = createShaderProgram(oesTemp);

        // Program for 2D (aka normal textures, not external)
        filteredProgram = createShaderProgram(tempShader);

        // The GL_ONE source factor treats shader output as premultiplied, and the bodies fade by
        // scaling all four channels together. This blend state is context-wide and is set again on
        // every rebuild.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Returns a program with its locations cached, or throws RuntimeException when compiling or
     * linking fails or a required location is missing, so a broken shader fails during setup
     * rather than at draw time.
     */
    private ShaderProgram createShaderProgram(String oesSource) {
        ShaderProgram shaderProgram = new ShaderProgram();

        shaderProgram.program = buildProgram(VERTEX_SHADER, oesSource);
        if (shaderProgram.program == 0)
            throw new RuntimeException("Failed creating OpenGL program");

        // Get locations of attributes and uniforms
        shaderProgram.positionLocation = GLES20.glGetAttribLocation(shaderProgram.program, "aPosition");
        checkLocation(shaderProgram.positionLocation, "aPosition");
        shaderProgram.texCoordLocation = GLES20.glGetAttribLocation(shaderProgram.program, "aTextureCoord");
        checkLocation(shaderProgram.texCoordLocation, "aTextureCoord");
        shaderProgram.mvpLocation = GLES20.glGetUniformLocation(shaderProgram.program, "uMVPMatrix");
        checkLocation(shaderProgram.mvpLocation, "uMVPMatrix");
        shaderProgram.stLocation = GLES20.glGetUniformLocation(shaderProgram.program, "uSTMatrix");
        checkLocation(shaderProgram.stLocation, "uSTMatrix");
        shaderProgram.alphaLocation = GLES20.glGetUniformLocation(shaderProgram.program, "sAlpha");
        checkLocation(shaderProgram.alphaLocation, "sAlpha");
        shaderProgram.isTopLocation = GLES20.glGetUniformLocation(shaderProgram.program, "isTopTexture");
        checkLocation(shaderProgram.isTopLocation, "isTopTexture");
        // Not checked: these are -1 whenever the transition body does not read them, which both
        // draw methods test before setting them.
        shaderProgram.subTypeLocation = GLES20.glGetUniformLocation(shaderProgram.program, "transitionSubType");
        shaderProgram.viewportLocation = GLES20.glGetUniformLocation(shaderProgram.program, "viewport");
        return shaderProgram;
    }

    /**
     * Creates a texture object suitable for use with drawExternal().
     */
    public int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];

        // External textures allow only NEAREST or LINEAR minification with no mipmaps and only
        // CLAMP_TO_EDGE wrapping, and these settings stay within that. The texture is left bound
        // on the active unit when this returns.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return texId;
    }


    /**
     * Compiles a Shader.
     * @param shaderType GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
     * @param shaderCode The shader source code.
     * @return An OpenGL handle to the shader source.
     */
    public static int compileShader(int shaderType, String shaderCode) {
        // Needs a current GL context. On a failed compile the info log is written, the shader
        // deleted and 0 returned, which buildProgram treats as failure; status starts at 0, so a
        // status query that fails also counts as a failed compile.
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            TagLogger.error(TAG, "MPRender: Could not compile shader " + shaderType + ":");
            TagLogger.error(TAG, " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Links a shader program from the supplied vertex and fragment shader code.
     * @param vertexCode The shader code for the vertex shader.
     * @param fragmentCode The shader code for the fragment shader.
     * @return An OpenGL handle to the shader program.
     */
    public static int buildProgram(String vertexCode, String fragmentCode) {
        // The vertex shader compiles first; on either failure the shaders made so far are deleted
        // and 0 is returned.
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
        if (vertex == 0)
            return 0;

        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0)
            TagLogger.error(TAG, "MPRender: Could not create program");

        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link deletes the program and returns 0, which createShaderProgram turns into an
        // exception.
        if (status[0] != GLES20.GL_TRUE) {
            TagLogger.error(TAG, "MPRender: Could not link program: ");
            TagLogger.error(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // Deleting after linking only flags the shaders; GL keeps them while attached and frees
        // them when the program itself is deleted, as in rebuildPrograms.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    /**
     * Checks if location exists in program and throws exception if no location found
     * @param location The location reference to check
     * @param label The name of the reference to check
     */
    public static void checkLocation(int location, String label) {
        // Locations are 0 or greater when found and -1 when the name is absent or was removed from
        // the program as unused.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Holds one linked program and its locations, looked up once in createShaderProgram so each
     * draw sets uniforms without name lookups; subTypeLocation and viewportLocation may be -1.
     */
    private class ShaderProgram {
        public int program;
        public int mvpLocation;
        public int stLocation;
        public int positionLocation;
        public int texCoordLocation;
        public int alphaLocation;
        public int isTopLocation;
        public int subTypeLocation;
        public int viewportLocation;
    }
}
