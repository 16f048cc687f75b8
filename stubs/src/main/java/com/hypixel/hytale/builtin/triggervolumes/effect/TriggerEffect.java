// Stand-in for the game server's API: an effect a trigger volume runs, decoded by its "Type".
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

public abstract class TriggerEffect {
    public static final CodecMapCodec<TriggerEffect> CODEC = new CodecMapCodec<>();
    public static final BuilderCodec<TriggerEffect> BASE_CODEC = BuilderCodec.builder(TriggerEffect.class, null).build();

    public abstract void execute(TriggerContext context);
}
