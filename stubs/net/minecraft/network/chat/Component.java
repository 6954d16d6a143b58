// Stand-in for Minecraft's Component.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) { this.text = text; }
    public static Component literal(String text) { return new Component(text); }
    public Component withStyle(ChatFormatting color) { return withStyle(current -> current.withColor(color)); }
    public Component withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public Component append(Component sibling) { siblings.add(sibling); return this; }

    public String getString() {
        StringBuilder result = new StringBuilder(text);
        for (Component sibling : siblings) result.append(sibling.getString());
        return result.toString();
    }
}
