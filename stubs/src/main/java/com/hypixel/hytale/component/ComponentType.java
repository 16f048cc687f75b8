// Stand-in for the game server's API: the key of one component class in a store; also a query for it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final Class<T> type;
    private final String id;
    private final Codec<T> codec;

    public ComponentType(Class<T> type, String id, Codec<T> codec) {
        this.type = type;
        this.id = id;
        this.codec = codec;
    }

    public String getId() {
        return id;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public T newInstance() {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No no-arg constructor for " + id, e);
        }
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return id;
    }
}
