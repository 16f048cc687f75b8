// Stand-in for the game server's API: the cooldowns of the entity running an interaction.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public final class CooldownHandler {
}
