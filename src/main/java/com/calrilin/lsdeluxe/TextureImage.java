package com.calrilin.lsdeluxe;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

/** One atlas region shown as a scene2d Image of the region's size. */
class TextureImage {
    private final Image image;

    TextureImage(TextureAtlas atlas, String region) {
        // Placed with its bottom-left corner at the parent's origin.
        this(atlas, region, 0, 0);
    }

    TextureImage(TextureAtlas atlas, String region, float x, float y) {
        // The Image takes its size from the region. x and y are its bottom-left corner in parent
        // coordinates.
        image = new Image(atlas.findRegion(region));
        image.setPosition(x, y);
    }

    Image getImage() {
        return image;
    }

    /** Puts the origin at the centre, so that scaling grows around the middle. */
    void centerOrigin() {
        image.setOrigin(Align.center);
    }
}
