// Stand-in for the game server's API: what the server hands a plug-in it loads: its manifest and the server's registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public record JavaPluginInit(BsonDocument manifest, CommandRegistry commandRegistry, ComponentRegistry<EntityStore> entityStoreRegistry) {
}
