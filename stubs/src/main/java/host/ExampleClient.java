// Example stand-in for the game client: prints what the server sends to the player and checks page selectors.
package host;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.player.AddOrUpdateTriggerVolumeDisplay;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.protocol.packets.player.RemoveTriggerVolumeDisplay;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes each notification and page as a text line, and only counts debug shapes and collects
 * trigger-volume display ids for takeSummary, whereas the game client draws all of these on
 * screen.
 */
public final class ExampleClient implements Consumer<Packet> {
    private static final Pattern ELEMENT_ID = Pattern.compile("#(\\w+)");

    private final Consumer<String> out;
    private final Set<String> pageIds = new HashSet<>();
    private final Map<String, Integer> shapes = new TreeMap<>();
    private final List<String> displaysAdded = new ArrayList<>();
    private final List<String> displaysRemoved = new ArrayList<>();

    public ExampleClient(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void accept(Packet packet) {
        if (packet instanceof Notification notification) {
            out.accept("[notification " + notification.style() + "] " + notification.message());
        } else if (packet instanceof CustomPage page) {
            showPage(page);
        } else if (packet instanceof DisplayDebug debug) {
            shapes.merge(debug.shape().name(), 1, Integer::sum);
        } else if (packet instanceof AddOrUpdateTriggerVolumeDisplay add) {
            displaysAdded.add(add.id() + " \"" + add.entry().name + "\"");
        } else if (packet instanceof RemoveTriggerVolumeDisplay remove) {
            displaysRemoved.add(remove.id());
        }
    }

    /** What arrived since the last call, besides notifications and pages. */
    public String takeSummary() {
        String summary = "debug shapes " + (shapes.isEmpty() ? "none" : shapes) + "; trigger-volume displays added "
                + (displaysAdded.isEmpty() ? "none" : displaysAdded) + "; removed " + (displaysRemoved.isEmpty() ? "none" : displaysRemoved);
        shapes.clear();
        displaysAdded.clear();
        displaysRemoved.clear();
        return summary;
    }

    private void showPage(CustomPage page) {
        if (page.kind() == CustomPage.Kind.Close) {
            pageIds.clear();
            out.accept("[page closed]");
            return;
        }
        if (page.kind() == CustomPage.Kind.Build) {
            pageIds.clear();
        }
        StringBuilder values = new StringBuilder();
        for (UICommandBuilder.Command command : page.commands()) {
            if (command.selector() != null && !known(command.selector())) {
                continue;
            }
            if (command.type().equals("append") && !load((String) command.value())) {
                continue;
            }
            if (command.type().equals("set")) {
                Object value = command.value();
                values.append(' ').append(command.selector().replace("#", "").replace(' ', '/')).append('=')
                        .append(value instanceof String ? "\"" + value + "\"" : value);
            }
        }
        for (UIEventBuilder.Binding binding : page.bindings()) {
            known(binding.selector());
            binding.data().getEntries().forEach((key, value) -> {
                if (key.startsWith("@")) {
                    known(value);
                }
            });
        }
        out.accept("[page " + page.kind().name().toLowerCase() + "]" + values);
    }

    private boolean load(String layout) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("Common/UI/Custom/" + layout)) {
            if (in == null) {
                out.accept("[client error] layout not found: " + layout);
                return false;
            }
            Matcher matcher = ELEMENT_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                pageIds.add(matcher.group(1));
            }
            return true;
        } catch (IOException e) {
            out.accept("[client error] cannot read layout " + layout + ": " + e.getMessage());
            return false;
        }
    }

    private boolean known(String selector) {
        Matcher matcher = ELEMENT_ID.matcher(selector);
        while (matcher.find()) {
            if (!pageIds.contains(matcher.group(1))) {
                out.accept("[client error] no element #" + matcher.group(1) + " for selector " + selector);
                return false;
            }
        }
        return true;
    }
}
