/*
 * Plays one animation from a SpriteSheet at a fixed-point position: advance steps frames by
 * counting ticks, and paint draws the current state. The sign of tick picks the mode: from zero
 * up, advance counts and paint draws a cell of an animation; below zero, advance does nothing and
 * paint draws animation as a region, or else frame as a frame.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

    int x;
    int y;
    SpriteSheet frameSet;
    int animation;
    int frame;
    int tick;
    int[] bounds;

    AnimationPlayer() {
        bounds = new int[4];
    }

    AnimationPlayer(SpriteSheet frameSet) {
        x = 0;
        y = 0;
        this.frameSet = frameSet;
        bounds = new int[4];
    }

    final void setFrameSet(SpriteSheet frameSet) {
        this.frameSet = frameSet;
        animation = 0;
        frame = 0;
        tick = 0;
    }

    final void setAnimation(int anim) {
        // Out-of-range indices are ignored and the last cellOffsets slot is never accepted.
        if (anim < 0 || anim >= frameSet.cellOffsets.length - 1) {
            return;
        }
        // Asking for the running animation again does not restart it.
        if (anim != animation) {
            animation = anim;
            frame = 0;
            tick = 0;
        }
    }

    final void paint(Graphics graphics) {
        if (frameSet == null) {
            return;
        }
        
        // Positions carry 8 fraction bits, so x = 2560 draws at column 10.
        int drawX = x >> 8;
        int drawY = y >> 8;
        
        if (tick >= 0) {
            frameSet.drawCell(graphics, animation, frame, drawX, drawY, 0, 0, 0);
        } else if (animation >= 0) {
            frameSet.drawRegion(graphics, animation, drawX, drawY, 0);
        } else if (frame >= 0) {
            frameSet.drawFrame(graphics, frame, drawX, drawY, 0, 0, 0);
        }
    }

    final void advance() {
        if (frameSet == null) {
            return;
        }
        if (tick < 0) {
            return;
        }
        
        int duration;
        // A zero duration holds the current frame.
        if ((duration = frameSet.cellDuration(animation, frame)) == 0) {
            return;
        }
        
        tick++;
        // With duration 3 each frame lasts three calls, and after the last cell playback wraps to
        // frame 0.
        if (duration > tick) {
            return;
        }
        
        tick = 0;
        frame++;
        if (frame >= frameSet.cellCount(animation)) {
            frame = 0;
        }
    }
}
