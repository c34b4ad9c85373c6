package app.linkage;

/** The NameResolver SceneXml uses when given none: a plain Entity2 of that name. */
public class SceneDefaultFactory implements NameResolver {
    public Entity2 resolveName(String name) {
        return new Entity2(name);
    }
}
