/*
 * Paints one frame into the current GL context in two passes. The first is a video quad whose
 * single fragment shader applies contrast, brightness, two LUT looks, a vignette and an image
 * blend. The second is one alpha-blended quad per overlay bitmap. init must run once per context
 * before draw, since draw relies on the programs and sampler units it sets up. Bitmap textures are
 * cached by identity across draws, and those a frame did not use are deleted at its end.
 * readPixels uses the size the last draw stored.
 */
package gl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import item.StickerOverlayItem;
import item.TextOverlayItem;
import overlay.OverlayItem;

/**
 * Draws one frame on the current GL context (GLES 2): the video quad from an external OES texture
 * with brightness/contrast, the look and the effect in one fragment shader, then each overlay's
 * bitmap as a textured quad placed, scaled and rotated like the overlay. The preview and the
 * export both draw with it.
 */
public class FramePainter {
    /**
     * Positions are already in clip space and texture coordinates already 0..1, so all placement
     * is done on the CPU when the quad is filled.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec2 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "    vTex = aTex;\n"
            + "}\n";

    /** vTex runs 0..1 over the video quad, bottom-left first. The look is a 256x16 LUT strip. */
    private static final String VIDEO_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform samplerExternalOES uVideo;\n"
            + "uniform sampler2D uLook;\n"
            + "uniform sampler2D uEffectLook;\n"
            + "uniform sampler2D uBlend;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform float uBrightness;\n"
            + "uniform float uContrast;\n"
            + "uniform float uLookStrength;\n"
            + "uniform float uEffectLookStrength;\n"
            + "uniform float uVignette;\n"
            + "uniform float uBlendAlpha;\n"
            + "uniform vec2 uBlock;\n"
            + "vec3 lut(sampler2D table, vec3 c) {\n"
            + "    float b = c.b * 15.0;\n"
            + "    float b0 = floor(b);\n"
            + "    float b1 = min(b0 + 1.0, 15.0);\n"
            + "    vec2 p = vec2((c.r * 15.0 + 0.5) / 256.0, (c.g * 15.0 + 0.5) / 16.0);\n"
            + "    vec3 c0 = texture2D(table, p + vec2(b0 / 16.0, 0.0)).rgb;\n"
            + "    vec3 c1 = texture2D(table, p + vec2(b1 / 16.0, 0.0)).rgb;\n"
            + "    return mix(c0, c1, b - b0);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 p = uBlock.x > 0.0 ? (floor(vTex / uBlock) + 0.5) * uBlock : vTex;\n"
            + "    vec3 c = texture2D(uVideo, (uTexMatrix * vec4(p, 0.0, 1.0)).xy).rgb;\n"
            + "    c = clamp((c - 0.5) * uContrast + 0.5 + uBrightness, 0.0, 1.0);\n"
            + "    c = mix(c, lut(uLook, c), uLookStrength);\n"
            + "    c = mix(c, lut(uEffectLook, c), uEffectLookStrength);\n"
            + "    c *= 1.0 - uVignette * smoothstep(0.3, 0.75, distance(vTex, vec2(0.5)));\n"
            + "    vec4 image = texture2D(uBlend, vec2(vTex.x, 1.0 - vTex.y));\n"
            + "    c = c * (1.0 - image.a * uBlendAlpha) + image.rgb * uBlendAlpha;\n"
            + "    gl_FragColor = vec4(c, 1.0);\n"
            + "}\n";

    /** Bitmaps are premultiplied: drawn with GL_ONE, GL_ONE_MINUS_SRC_ALPHA. */
    private static final String OVERLAY_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform sampler2D uImage;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uImage, vTex);\n"
            + "}\n";

    /** x, y, u, v for the four corners of a triangle strip. */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /** GL textures of the bitmaps drawn, dropped when a frame no longer draws them. */
    private final Map<Bitmap, Integer> textures = new IdentityHashMap<>();
    /**
     * In VIDEO_SHADER, lut() treats the strip as 16 tiles of 16x16 side by side: blue picks the
     * tile, red the column and green the row, and the two tiles around blue are mixed. For
     * example, blue 0.5 gives b = 7.5, tiles 7 and 8 half and half. The vignette starts 0.3 from
     * the centre and is full at 0.75, so a corner (0.707 away) at uVignette 1 loses about 97%.
     */
    private int videoProgram;
    /**
     * OVERLAY_SHADER's sampler keeps GL's default unit 0, so init sets none and draw binds each
     * overlay texture to unit 0.
     */
    private int overlayProgram;
    /**
     * The surface size of the last draw, used by drawVideo, drawOverlay and readPixels, so draw
     * stores it first.
     */
    private int width;
    private int height;

    /** Builds the programs on the current context; textures of an earlier context are forgotten. */
    public void init() {
        // The four samplers get units 0 to 3 once; the program keeps these values, so drawVideo
        // only binds textures each frame.
        videoProgram = program(VIDEO_SHADER);
        GLES20.glUseProgram(videoProgram);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(videoProgram, "uVideo"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(videoProgram, "uLook"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(videoProgram, "uEffectLook"), 2);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(videoProgram, "uBlend"), 3);
        overlayProgram = program(OVERLAY_SHADER);
        // Cleared, not deleted: those ids belonged to the earlier context.
        textures.clear();
    }

    /**
     * Draws the state into a width x height surface shown at viewRatio: the video (texMatrix from
     * its SurfaceTexture) fitted inside, keeping videoRatio, then the overlays.
     */
    public void draw(VideoGlView.DrawState state, int videoTexture, float[] texMatrix,
                     double videoRatio, float viewRatio, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Collects each bitmap drawn this frame; dropTextures frees the textures of all others.
        Map<Bitmap, Integer> used = new IdentityHashMap<>();
        drawVideo(state, videoTexture, texMatrix, videoRatio, viewRatio, used);
        GLES20.glUseProgram(overlayProgram);
        // Blending is on only for overlays; the video quad is opaque, and the cleared black shows
        // where it does not reach.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (OverlayItem item : state.overlays) {
            Bitmap bitmap = item instanceof TextOverlayItem ? ((TextOverlayItem) item).getBitmap()
                    : ((StickerOverlayItem) item).getBitmap();
            // A text overlay has no bitmap until updateBitmap runs; it is skipped until then.
            if (bitmap != null) {
                bind(0, GLES20.GL_TEXTURE_2D, texture(bitmap, used));
                drawOverlay(item);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        dropTextures(used);
    }

    /** The video fitted inside the surface, keeping its ratio. */
    private void drawVideo(VideoGlView.DrawState state, int videoTexture, float[] texMatrix,
                           double videoRatio, float viewRatio, Map<Bitmap, Integer> used) {
        // sx, sy are the quad's half-size in clip space. A 16:9 video (1.78) in a square view
        // (1.0) gives sy = 0.5625, with bars above and below; a 9:16 video gives sx = 0.5625
        // instead. With videoRatio 0 neither branch runs and the video fills the surface.
        float sx = 1;
        float sy = 1;
        if (videoRatio > viewRatio) {
            sy = (float) (viewRatio / videoRatio);
        } else if (videoRatio > 0) {
            sx = (float) (videoRatio / viewRatio);
        }
        GLES20.glUseProgram(videoProgram);
        bind(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        // A null look leaves unit 1 as it was, but DrawState then sets lookStrength to 0, and mix
        // with 0 returns the colour unchanged.
        if (state.look != null) {
            bind(1, GLES20.GL_TEXTURE_2D, texture(state.look.getBitmap(), used));
        }
        if (state.effectLook != null) {
            bind(2, GLES20.GL_TEXTURE_2D, texture(state.effectLook.getBitmap(), used));
        }
        if (state.blendImage != null) {
            bind(3, GLES20.GL_TEXTURE_2D, texture(state.blendImage, used));
        }
        GLES20.glUniformMatrix4fv(uniform("uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(uniform("uBrightness"), state.brightness);
        GLES20.glUniform1f(uniform("uContrast"), state.contrast);
        GLES20.glUniform1f(uniform("uLookStrength"), state.lookStrength);
        // The effect look is all or nothing: strength 0 when absent, so the unbound unit 2 has no
        // weight.
        GLES20.glUniform1f(uniform("uEffectLookStrength"), state.effectLook != null ? 1 : 0);
        GLES20.glUniform1f(uniform("uVignette"), state.vignette);
        // With no image the alpha is 0 and the colour passes through unchanged.
        GLES20.glUniform1f(uniform("uBlendAlpha"), state.blendImage != null ? 0.5f : 0);
        // A pixelSize of 1 or less gives uBlock.x 0, and the shader then samples vTex as is.
        float block = state.pixelSize > 1 ? state.pixelSize : 0;
        // Converts surface pixels into vTex units of the fitted quad, which spans sx * width
        // pixels. For example, pixelSize 8 at width 1080 and sx 1 gives 8 / 1080, so blocks are 8
        // pixels wide.
        GLES20.glUniform2f(uniform("uBlock"), block / (sx * width), block / (sy * height));
        quad.clear();
        quad.put(new float[]{-sx, -sy, 0, 0, sx, -sy, 1, 0, -sx, sy, 0, 1, sx, sy, 1, 1});
        drawQuad();
    }

    /**
     * Overlay x, y are offsets from the view's centre, y down, in pixels of a view viewWidth
     * wide; the bitmap's top-left goes to the item's top-left corner, turned by its rotation.
     */
    private void drawOverlay(OverlayItem item) {
        // Scales view pixels to surface pixels: a 540-wide view in a 1080-wide surface gives k =
        // 2.
        float k = item.getViewWidth() > 0 ? width / item.getViewWidth() : 1;
        float halfWidth = item.getBaseWidth() * item.getScale() * k / 2;
        float halfHeight = item.getBaseHeight() * item.getScale() * k / 2;
        // The rotation is in radians, as Math.cos takes it; with y down, a positive angle turns
        // clockwise on screen.
        float cos = (float) Math.cos(item.getRotation());
        float sin = (float) Math.sin(item.getRotation());
        float[] corners = {-1, -1, 1, -1, -1, 1, 1, 1};
        quad.clear();
        for (int i = 0; i < 8; i += 2) {
            float dx = corners[i] * halfWidth;
            float dy = corners[i + 1] * halfHeight;
            // Example with rotation 0, k 2, the item at (100, -50), a 200x100 base and scale 1.
            // halfWidth is 200 and halfHeight 100, so corner (-1, -1) lands at (0, -200), which is
            // clip (0, 400 / height). y is negated because clip y points up.
            float x = item.getX() * k + dx * cos - dy * sin;
            float y = item.getY() * k + dx * sin + dy * cos;
            // v = 0 goes to the top corner, the bitmap's first row as texImage2D uploads it, so
            // the bitmap is drawn upright.
            quad.put(new float[]{2 * x / width, -2 * y / height,
                    (corners[i] + 1) / 2, (corners[i + 1] + 1) / 2});
        }
        drawQuad();
    }

    private void drawQuad() {
        quad.position(0);
        // A 16-byte stride is one vertex of four floats; texture coordinates start at float 2.
        // Attributes 0 and 1 are fixed in program.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(0);
        quad.position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The last frame drawn, read back before it is swapped. */
    public Bitmap readPixels() {
        // glReadPixels returns rows bottom-up, hence the vertical flip at the end. This must run
        // on the GL thread right after draw.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4)
                .order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    private int texture(Bitmap bitmap, Map<Bitmap, Integer> used) {
        // Keyed by identity, so a bitmap uploads once and later pixel changes are not uploaded; a
        // new Bitmap object gets its own texture.
        Integer id = textures.get(bitmap);
        if (id == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            setFilters(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textures.put(bitmap, id);
        }
        used.put(bitmap, id);
        return id;
    }

    private void dropTextures(Map<Bitmap, Integer> used) {
        Iterator<Map.Entry<Bitmap, Integer>> it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Bitmap, Integer> entry = it.next();
            if (!used.containsKey(entry.getKey())) {
                GLES20.glDeleteTextures(1, new int[]{entry.getValue()}, 0);
                it.remove();
            }
        }
    }

    private static void bind(int unit, int target, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
    }

    /**
     * GLES 2 requires no mipmaps and clamp-to-edge for non-power-of-two textures, and external OES
     * textures accept only these settings; VideoRenderer reuses this method.
     */
    static void setFilters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private int uniform(String name) {
        // The location is looked up on every call and is valid only while videoProgram is in use;
        // GL ignores a location of -1.
        return GLES20.glGetUniformLocation(videoProgram, name);
    }

    /** Links the shared vertex shader with a fragment shader; aPos is attribute 0, aTex 1. */
    private static int program(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        // These locations must be bound before the link to take effect.
        GLES20.glBindAttribLocation(program, 0, "aPos");
        GLES20.glBindAttribLocation(program, 1, "aTex");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
