import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a sprite: a position, an animation of the sprite and the current
 * aframe of that animation.
 */
public final class Actor {

    SpriteSheet sprite;
    /**
     * Position in 8.8 fixed point. With a parent it is an offset from the parent's position.
     */
    int x;
    int y;
    Actor parent;
    /**
     * Current animation. -1 is none: nothing is drawn, and setAnim with any number restarts.
     */
    int anim;
    /**
     * Current aframe of the animation and the ticks already spent on it.
     */
    int frame;
    int frameTimer;
    /**
     * 1 draws the animation mirrored (flip flag bit 0).
     */
    int mirror;

    /**
     * x and y are in pixels and are stored in 8.8 fixed point: (0, -46) is -11776 in y.
     */
    public Actor(SpriteSheet sprite, int x, int y, Actor parent) {
        this.sprite = sprite;
        this.x = x << 8;
        this.y = y << 8;
        this.parent = parent;
    }

    /**
     * Starts animation anim from its first aframe. The same animation keeps running, so callers
     * set anim to -1 first to restart it.
     */
    final void setAnim(int anim) {
        if (this.anim != anim) {
            this.anim = anim;
            this.frame = 0;
            this.frameTimer = 0;
        }
    }

    /**
     * One tick: an aframe is shown for its duration in ticks (record byte 1), and after the last
     * aframe the animation loops to the first.
     */
    final void advance() {
        if (this.anim < 0)
            return;
        if (++this.frameTimer >= this.sprite.getRecordDuration(this.anim, this.frame)) {
            this.frameTimer = 0;
            if (++this.frame >= (this.sprite.seqCounts[this.anim] & 0xff))
                this.frame = 0;
        }
    }

    /**
     * True on the last tick of the last aframe, so a looping animation reports it once per loop,
     * and callers that stop advancing once it is true hold the last aframe. No animation counts
     * as done.
     */
    final boolean isDone() {
        if (this.anim < 0)
            return true;
        return this.frame == (this.sprite.seqCounts[this.anim] & 0xff) - 1
                && this.frameTimer >= this.sprite.getRecordDuration(this.anim, this.frame) - 1;
    }

    /**
     * Length of animation anim in ticks: the sum of its aframe durations.
     */
    final int animLength(int anim) {
        int length = 0;
        int count = this.sprite.seqCounts[anim] & 0xff;
        for (int i = 0; i < count; i++)
            length += this.sprite.getRecordDuration(anim, i);
        return length;
    }

    /**
     * Draws the current aframe at the actor's position, added to the parent's when there is one.
     */
    final void draw(Graphics g) {
        if (this.anim < 0)
            return;
        int drawX = this.x;
        int drawY = this.y;
        if (this.parent != null) {
            drawX += this.parent.x;
            drawY += this.parent.y;
        }
        this.sprite.drawAllParts(g, this.anim, this.frame, drawX >> 8, drawY >> 8, this.mirror, 0, 0);
    }

    /**
     * Sets animation anim as setAnim does and draws its current aframe at x, y (8.8 fixed point)
     * without moving the actor.
     */
    final void drawAt(Graphics g, int x, int y, int anim) {
        setAnim(anim);
        this.sprite.drawAllParts(g, this.anim, this.frame, x >> 8, y >> 8, this.mirror, 0, 0);
    }

    /**
     * Screen pixel position of the nth zero-size part of the current aframe, or null when the
     * aframe has fewer such parts.
     */
    final int[] anchorPoint(int nth) {
        int[] pos = new int[2];
        pos[0] = this.x;
        pos[1] = this.y;
        if (this.parent != null) {
            pos[0] += this.parent.x;
            pos[1] += this.parent.y;
        }
        pos[0] >>= 8;
        pos[1] >>= 8;
        return this.sprite.findPart(this.anim, this.frame, pos, this.mirror, nth);
    }

    /**
     * Box of the current aframe as left, top, right, bottom in 8.8 fixed point.
     */
    final int[] bounds() {
        int[] box = new int[4];
        int originX = this.x;
        int originY = this.y;
        if (this.parent != null) {
            originX += this.parent.x;
            originY += this.parent.y;
        }
        this.sprite.layoutSequence(box, this.anim, this.frame, originX, originY, this.mirror, 0, 0);
        return box;
    }
}
