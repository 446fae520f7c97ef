public final class Actor {
    public Actor(SpriteSheet sprite, int x, int y, Actor parent) {
    }
}
