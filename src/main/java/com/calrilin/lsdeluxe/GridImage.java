/*
 * Scene2d actor that draws one of two kinds of content, or nothing. With a texture region, it
 * draws the region with the actor's position, origin, scale and rotation. With a grid, it draws a
 * white square of the actor's size, then tints a shared one-pixel texture black for every cell
 * marked '1'. loadGrid, setRegion and clearContent switch between these modes, and a region takes
 * priority over a grid in draw.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/**
 * A puzzle thumbnail (a size x size grid of filled and empty cells, row 0 at the bottom), an atlas
 * or text region, or nothing. It takes no touches.
 */
class GridImage extends Actor {
    /**
     * Shared by every instance so the grid needs just one texture; pixelOwner records which
     * Application made it.
     */
    private static Texture pixel;
    private static Application pixelOwner;

    private int gridSize;
    private String bits;
    private TextureRegion region;

    GridImage() {
        // Disabled touch lets taps fall through to the actors underneath, such as a list row.
        setTouchable(Touchable.disabled);
    }

    GridImage(int size, String bits) {
        this();
        loadGrid(size, bits);
    }

    GridImage(TextureAtlas atlas, String region) {
        this();
        loadTexture(atlas, region);
    }

    GridImage(TextureRegion region) {
        this();
        setRegion(region);
    }

    /** Shows a grid; bits is size*size chars, row-major, '1' = filled, or null for an empty grid. */
    void loadGrid(int size, String bits) {
        // Clearing the region is required, because draw prefers a region over the grid.
        region = null;
        gridSize = size;
        this.bits = bits;
    }

    void loadTexture(TextureAtlas atlas, String name) {
        setRegion(atlas.findRegion(name));
    }

    /** Shows the region, at the region's size. */
    void setRegion(TextureRegion region) {
        gridSize = 0;
        this.region = region;
        // findRegion gives null for an unknown name, so loadTexture then fails here; the name must
        // exist in the atlas.
        setSize(region.getRegionWidth(), region.getRegionHeight());
    }

    void setSquareSize(int size) {
        setSize(size, size);
    }

    void setCenterX(float x) {
        // Uses the current width, so the size must be set before centring.
        setX(x - getWidth() / 2);
    }

    void clearContent() {
        region = null;
        gridSize = 0;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        // The batch tint combines the actor's colour with the parent's alpha, so fading a parent
        // fades this image too.
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        if (region != null) {
            batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
                    getScaleX(), getScaleY(), getRotation());
        } else if (gridSize > 0) {
            Texture white = pixel();
            batch.draw(white, getX(), getY(), getWidth(), getHeight());
            batch.setColor(0, 0, 0, color.a * parentAlpha);
            // Cells split the actor evenly: a 200-wide actor with gridSize 10 gives 20-unit cells.
            float cellWidth = getWidth() / gridSize;
            float cellHeight = getHeight() / gridSize;
            // With null bits only the white square is drawn, which gives an empty grid.
            for (int row = 0; bits != null && row < gridSize; row++) {
                for (int col = 0; col < gridSize; col++) {
                    // Index row*gridSize+col, drawn at y + row*cellHeight, puts row 0 at the
                    // bottom. For size 10, character 12 is row 1, column 2, drawn one cell up and
                    // two across.
                    if (bits.charAt(row * gridSize + col) == '1') {
                        batch.draw(white, getX() + col * cellWidth, getY() + row * cellHeight, cellWidth, cellHeight);
                    }
                }
            }
        }
        // Resetting to white keeps this tint from colouring whatever the batch draws next.
        batch.setColor(Color.WHITE);
    }

    /** A white pixel of the running application, tinted to draw the grid. */
    private static Texture pixel() {
        // Recreated when the running Application changed, since a texture from an earlier app
        // instance belongs to a GL context that no longer exists.
        if (pixel == null || pixelOwner != Gdx.app) {
            Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            white.setColor(Color.WHITE);
            white.fill();
            // The arguments make it a managed texture with no mipmaps and leave the pixmap
            // undisposed, so libGDX can rebuild the texture from the pixmap after a context loss.
            pixel = new Texture(new PixmapTextureData(white, null, false, false, true));
            pixelOwner = Gdx.app;
        }
        return pixel;
    }
}
