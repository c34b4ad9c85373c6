package app.linkage;

/** Makes the emitter of a given name when SceneXml reads one from a particle file. */
public interface NameResolver {
    Entity2 resolveName(String name);
}
