import javax.microedition.lcdui.Graphics;

/**
 * Tracks a position and animation playback over a SpriteSheet: the current sequence, the frame
 * within it, and a tick count. advance moves to the next frame once tick reaches that cell's
 * duration, wrapping to frame 0, while a zero duration holds the frame. The sign of tick, then of
 * sequence, then of frameIndex chooses how paint draws.
 */
final class SpriteCursor
{
    int posX;
    int posY;
    public SpriteSheet data;
    int sequence;
    int frameIndex;
    int tick;
    int[] slots;
    
    SpriteCursor()
    {
        this.slots = new int[4];
    }
    
    SpriteCursor(SpriteSheet data, int x, int y)
    {
        this.posX = x;
        this.posY = y;
        this.data = data;
        this.slots = new int[4];
    }
    
    final void setData(SpriteSheet data)
    {
        this.data = data;
        this.sequence = 0;
        this.frameIndex = 0;
        this.tick = 0;
    }
    
    final void setSequence(int sequence)
    {
        // cellOffsets holds one more entry than there are sequences, so with length 5 only
        // sequences 0 to 3 are accepted; others are ignored.
        if (sequence < 0 || sequence >= this.data.cellOffsets.length - 1)
            return;
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frameIndex = 0;
            this.tick = 0;
        }
    }
    
    final boolean isFinished()
    {
        if (this.frameIndex != this.data.cellCount(this.sequence) - 1)
            return false;
        int delay;
        // True on the last frame once tick reaches delay - 1, for example tick 2 with delay 3, or
        // at once for a zero delay.
        if ((delay = this.data.cellDuration(this.sequence, this.frameIndex)) != 0 && this.tick < delay - 1)
            return false;
        return true;
    }
    
    final void paint(Graphics graphics)
    {
        if (this.data == null)
            return;
        // A negative tick switches from animated drawing to a fixed region or frame, and advance
        // then does nothing.
        if (this.tick >= 0)
            this.data.drawCell(graphics, this.sequence, this.frameIndex, this.posX, this.posY, 0, 0, 0);
        else if (this.sequence >= 0)
            this.data.drawRegion(graphics, this.sequence, this.posX, this.posY, 0);
        else if (this.frameIndex >= 0)
            this.data.drawFrame(graphics, this.frameIndex, this.posX, this.posY, 0, 0, 0);
    }
    
    final void advance()
    {
        if (this.data == null || Game.paused)
            return;
        if (this.tick < 0)
            return;
        int delay;
        if ((delay = this.data.cellDuration(this.sequence, this.frameIndex)) == 0)
            return;
        ++this.tick;
        // With delay 3, tick goes 1, 2, then 3 resets it, so each frame lasts three calls.
        if (delay > this.tick)
            return;
        this.tick = 0;
        ++this.frameIndex;
        if (this.frameIndex >= this.data.cellCount(this.sequence)) {
            this.frameIndex = 0;
        }
    }
}
