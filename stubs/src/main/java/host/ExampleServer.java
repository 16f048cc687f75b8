// Example server: one world with a player; loads the plug-in from its manifest and runs typed lines (see README).
package host;

import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.builtin.triggervolumes.TriggerVolume;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerContext;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.prefab.event.PrefabPlaceEntityEvent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Drives one world and one player from typed lines rather than from network connections. The
 * entity store advances only on tick lines, at 30 steps per simulated second, and queued world
 * tasks run on the calling thread after each line. The game server instead ticks its worlds
 * continuously on their own threads.
 */
public final class ExampleServer {
    private static final int TICKS_PER_SECOND = 30;
    private static final int DEBUG_VISUALS_PERIOD_MS = 300;

    private final PrintStream out;
    private final ComponentRegistry<EntityStore> registry = new ComponentRegistry<>();
    private final CommandRegistry commands = new CommandRegistry();
    private final World world = new World(registry);
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final ExampleClient client = new ExampleClient(this::print);
    private final PlayerRef player;
    private final JavaPlugin plugin;
    private final Map<UUID, String> names = new LinkedHashMap<>();

    public ExampleServer(PrintStream out) throws Exception {
        this.out = out;
        Universe universe = new Universe();
        universe.addWorld(world);
        BlockType.getAssetStore().loadAssets("example",
                List.of(new BlockType("Rock_Stone"), new BlockType("Wood_Oak_Planks"), new BlockType("Glass")));

        UUID playerUuid = UUID.randomUUID();
        player = new PlayerRef(playerUuid, world.getUuid(), new PacketHandler(client), message -> print("[chat] " + message.getRawText()));
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(Player.getComponentType(), new Player(player));
        holder.addComponent(PlayerRef.getComponentType(), player);
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(playerUuid));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f()));
        holder.addComponent(InventoryComponent.getComponentType(), new InventoryComponent());
        names.put(playerUuid, "player");
        player.setReference(store.addEntity(holder, AddReason.SPAWN));
        universe.addPlayer(player);

        BsonDocument manifest = BsonDocument.parse(resource("manifest.json"));
        String main = manifest.getString("Main").getValue();
        plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, commands, registry));
        plugin.runSetup();
        plugin.runStart();
        print("Loaded " + manifest.getString("Name").getValue() + " " + manifest.getString("Version").getValue() + " (" + main + ")");
    }

    public static void main(String[] args) throws Exception {
        ExampleServer server = new ExampleServer(System.out);
        try (BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && server.run(line)) {
            }
        } finally {
            server.shutdown();
        }
    }

    public Store<EntityStore> store() {
        return store;
    }

    public ComponentRegistry<EntityStore> registry() {
        return registry;
    }

    public CommandRegistry commands() {
        return commands;
    }

    /** The entity a line names, or null. */
    public Ref<EntityStore> ref(String name) {
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue().equals(name)) {
                Ref<EntityStore> ref = world.getEntityStore().getRefFromUUID(entry.getKey());
                if (ref != null && ref.isValid()) {
                    return ref;
                }
            }
        }
        return null;
    }

    public void shutdown() {
        plugin.runShutdown();
    }

    /** Runs one typed line; false once the line was quit. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        print("> " + trimmed);
        String[] words = trimmed.split("\\s+");
        String rest = line.stripLeading().substring(words[0].length()).stripLeading();
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "complete" -> print("[suggestions] " + String.join(", ", commands.complete(player, rest)));
                case "block" -> block(words);
                case "select" -> BuilderToolsPlugin.getState(player.getUuid()).setSelection(new BlockSelection(
                        new Vector3i(integer(words[1]), integer(words[2]), integer(words[3])),
                        new Vector3i(integer(words[4]), integer(words[5]), integer(words[6]))));
                case "spawn" -> spawn(words);
                case "move" -> move(words);
                case "hold" -> store.getComponent(player.getReference(), InventoryComponent.getComponentType())
                        .setItemInHand(words[1].equals("-") ? null : new ItemStack(words[1], 1));
                case "use" -> use(words[1], words[2]);
                case "ui" -> {
                    Player component = store.getComponent(player.getReference(), Player.getComponentType());
                    if (!component.getPageManager().handleEvent(player.getReference(), store, rest)) {
                        print("No page is open.");
                    }
                }
                case "trigger" -> trigger(rest);
                case "paste" -> paste(words);
                case "reload" -> reload();
                case "tick" -> tick(Float.parseFloat(words[1]));
                case "show" -> show();
                case "packets" -> {
                    Thread.sleep(DEBUG_VISUALS_PERIOD_MS);
                    for (int waited = 0; !world.runTasks() && waited < 3 * DEBUG_VISUALS_PERIOD_MS; waited += 50) {
                        Thread.sleep(50);
                    }
                    print("[packets] " + client.takeSummary());
                }
                default -> {
                    if (trimmed.startsWith("/")) {
                        commands.run(player, trimmed.substring(1));
                    } else {
                        print("Unknown line: " + words[0]);
                    }
                }
            }
            world.runTasks();
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Bad arguments for " + words[0] + " (see README)");
        } catch (Exception e) {
            print("Error: " + e);
        }
        return true;
    }

    private void block(String[] words) {
        int x = integer(words[1]);
        int y = integer(words[2]);
        int z = integer(words[3]);
        int id = BlockType.getAssetMap().getIndex(words[4]);
        if (id == Integer.MIN_VALUE) {
            print("Unknown block type: " + words[4]);
            return;
        }
        Ref<ChunkStore> section = world.getChunkStore().loadSectionAtBlock(x, y, z);
        world.getChunkStore().getStore().getComponent(section, BlockSection.getComponentType())
                .set(x, y, z, id, words.length > 5 ? integer(words[5]) : 0, 0);
    }

    private void spawn(String[] words) {
        if (ref(words[1]) != null) {
            print("Name taken: " + words[1]);
            return;
        }
        UUID uuid = UUID.randomUUID();
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(vector(words, 2), yaw(words, 5)));
        holder.addComponent(ModelComponent.getComponentType(), new ModelComponent("Example_Model"));
        names.put(uuid, words[1]);
        store.addEntity(holder, AddReason.SPAWN);
    }

    private void move(String[] words) {
        TransformComponent transform = store.getComponent(entity(words[1]), TransformComponent.getComponentType());
        transform.teleportPosition(vector(words, 2));
        if (words.length > 5) {
            transform.teleportRotation(yaw(words, 5));
        }
    }

    private void use(String hand, String targetName) throws IOException {
        Ref<EntityStore> target = entity(targetName);
        InteractionType type = hand.equals("primary") ? InteractionType.Primary : InteractionType.Secondary;
        ItemStack held = InventoryComponent.getItemInHand(store, player.getReference());
        String itemJson = held == null || held.isEmpty() ? null : resource("Server/Item/Items/" + held.getItemId() + ".json");
        BsonValue rootId = itemJson == null ? null : BsonDocument.parse(itemJson).getDocument("Interactions", new BsonDocument()).get(type.name());
        RootInteraction root = rootId == null ? null : RootInteraction.getAssetMap().getAsset(rootId.asString().getValue());
        if (root == null) {
            print("Nothing happens: the item in hand has no " + type + " interaction.");
            return;
        }
        for (Interaction interaction : root.getInteractions()) {
            store.forEachChunk((chunk, buffer) -> {
                interaction.run(type, new InteractionContext(player.getReference(), target, buffer));
                return false;
            });
        }
    }

    private void trigger(String rest) {
        String[] parts = rest.substring(rest.lastIndexOf('}') + 1).trim().split("\\s+");
        TriggerVolume volume = null;
        if (parts.length == 6) {
            Vector3d a = vector(parts, 0);
            Vector3d b = vector(parts, 3);
            Vector3d min = new Vector3d(a).min(b);
            volume = new TriggerVolume(new Box(new Vector3d(), new Vector3d(a).max(b).sub(min)), min);
        }
        TriggerEffect effect = TriggerEffect.CODEC.decode(BsonDocument.parse(rest.substring(0, rest.lastIndexOf('}') + 1)));
        effect.execute(new TriggerContext(store, volume));
    }

    private void paste(String[] words) {
        Holder<EntityStore> holder = store.copyEntity(entity(words[1]));
        UUID uuid = UUID.randomUUID();
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.getComponent(TransformComponent.getComponentType()).teleportPosition(vector(words, 2));
        store.invoke(new PrefabPlaceEntityEvent(holder));
        String name = words[1] + "_copy";
        for (int i = 2; ref(name) != null; i++) {
            name = words[1] + "_copy" + i;
        }
        names.put(uuid, name);
        store.addEntity(holder, AddReason.SPAWN);
    }

    /** Saves every entity's Anima component through its codec, removes the entities and adds them back as loaded. */
    private void reload() {
        // Saving and loading happen in memory here: only the anima:entity component goes through
        // its codec and JSON, and the entities are added straight back with AddReason.LOAD. The
        // game server writes entities to storage instead.
        ComponentType<EntityStore, ?> animaType = registry.getComponentType("anima:entity");
        List<Holder<EntityStore>> saved = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            if (ref != player.getReference()) {
                Holder<EntityStore> holder = store.removeEntity(ref, RemoveReason.REMOVE);
                roundTrip(holder, animaType);
                saved.add(holder);
            }
        }
        for (Holder<EntityStore> holder : saved) {
            store.addEntity(holder, AddReason.LOAD);
        }
        print("Reloaded " + saved.size() + " entity/entities.");
    }

    private static <T extends Component<EntityStore>> void roundTrip(Holder<EntityStore> holder, ComponentType<EntityStore, T> type) {
        T component = holder.getComponent(type);
        if (component != null) {
            holder.putComponent(type, type.getCodec().decode(BsonDocument.parse(type.getCodec().encode(component).asDocument().toJson())));
        }
    }

    private void tick(float seconds) {
        int ticks = Math.round(seconds * TICKS_PER_SECOND);
        for (int i = 0; i < ticks; i++) {
            store.tick(1.0f / TICKS_PER_SECOND);
            world.runTasks();
        }
    }

    private void show() {
        ComponentType<EntityStore, ?> animaType = registry.getComponentType("anima:entity");
        for (Ref<EntityStore> ref : store.getRefs()) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            EntityScaleComponent scale = store.getComponent(ref, EntityScaleComponent.getComponentType());
            StringBuilder line = new StringBuilder(nameOf(ref)).append(" at ").append(format(transform.getPosition()))
                    .append(" yaw ").append(number(Math.toDegrees(transform.getRotation().yaw())))
                    .append(" scale ").append(number(scale == null ? 1 : scale.getScale()));
            Component<EntityStore> anima = animaType == null ? null : store.getComponent(ref, animaType);
            if (anima != null) {
                line.append(" | anima ").append(describe(encode(animaType, anima)));
            }
            print(line.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component<EntityStore>> BsonDocument encode(ComponentType<EntityStore, T> type, Component<EntityStore> component) {
        return type.getCodec().encode((T) component).asDocument();
    }

    private String describe(BsonDocument anima) {
        StringBuilder text = new StringBuilder();
        text.append("handle=").append(anima.containsKey("Handle") ? anima.getString("Handle").getValue() : "-");
        text.append(" parent=").append(anima.containsKey("ParentUuid") ? anima.getString("ParentUuid").getValue() : "-");
        List<String> children = new ArrayList<>();
        anima.getArray("ChildUuids", new org.bson.BsonArray()).forEach(child -> children.add(child.asString().getValue()));
        text.append(" children=").append(children);
        List<String> keyframes = new ArrayList<>();
        anima.getArray("Keyframes", new org.bson.BsonArray()).forEach(k -> keyframes.add(keyframe(k.asDocument())));
        text.append(" keyframes=").append(keyframes);
        if (anima.containsKey("Active")) {
            BsonDocument active = anima.getDocument("Active");
            text.append(" active=").append(active.getString("Ease").getValue()).append("->").append(active.getString("Target").getValue())
                    .append(' ').append(number(active.getNumber("Elapsed").doubleValue())).append('/')
                    .append(number(active.getNumber("Duration").doubleValue())).append('s');
        }
        List<String> queue = new ArrayList<>();
        anima.getArray("Queue", new org.bson.BsonArray()).forEach(q -> queue.add(q.asDocument().getString("Ease").getValue() + " "
                + q.asDocument().getString("Target").getValue() + " " + number(q.asDocument().getNumber("Duration").doubleValue()) + "s"));
        text.append(" queue=").append(queue).append(" loops=").append(anima.getBoolean("QueueLoops").getValue());
        return text.toString();
    }

    private static String keyframe(BsonDocument keyframe) {
        BsonDocument position = keyframe.getDocument("Position");
        return keyframe.getString("Name", new org.bson.BsonString("")).getValue() + format(new Vector3d(position.getNumber("X").doubleValue(),
                position.getNumber("Y").doubleValue(), position.getNumber("Z").doubleValue()));
    }

    private String nameOf(Ref<EntityStore> ref) {
        UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
        if (uuid == null) {
            return "?";
        }
        return names.computeIfAbsent(uuid.getUuid(), u -> "e" + names.size());
    }

    private Ref<EntityStore> entity(String name) {
        Ref<EntityStore> ref = name.equals("player") ? player.getReference() : ref(name);
        if (ref == null) {
            throw new IllegalArgumentException("no entity named " + name);
        }
        return ref;
    }

    /** Prints a line with every known entity UUID replaced by the entity's name. */
    private void print(String line) {
        for (Ref<EntityStore> ref : store.getRefs()) {
            nameOf(ref);
        }
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            line = line.replace(entry.getKey().toString(), entry.getValue());
        }
        out.println(line);
    }

    private static String resource(String path) throws IOException {
        try (InputStream in = ExampleServer.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int integer(String word) {
        return Integer.parseInt(word);
    }

    private static Vector3d vector(String[] words, int from) {
        return new Vector3d(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private static Rotation3f yaw(String[] words, int index) {
        return new Rotation3f(0, words.length > index ? (float) Math.toRadians(Double.parseDouble(words[index])) : 0, 0);
    }

    private static String format(Vector3d v) {
        return "(" + number(v.x) + ", " + number(v.y) + ", " + number(v.z) + ")";
    }

    private static String number(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("\\.?0+$", "");
        return text.equals("-0") ? "0" : text;
    }
}
