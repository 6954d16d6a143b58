/*
 * Holds one applied edit, immutable except for the restored flag: who made it, the region
 * snapshot, prompt, replay payload, block palette and model label, plus the base and aliases name
 * lists.
 */
package dev.torneria;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.block.state.BlockState;

final class AppliedEdit {
    final String id; final UUID owner; final String ownerName; final RegionSnapshot snapshot; final PromptRequest prompt;
    final ReplayPayload replay; final String modelLabel;
    final List<BlockState> palette; final List<String> base, aliases; boolean restored;
    AppliedEdit(String id, UUID owner, String ownerName, RegionSnapshot snapshot, PromptRequest prompt,
                ReplayPayload replay, List<BlockState> palette, String modelLabel,
                List<String> base, List<String> aliases) {
        this.id = id; this.owner = owner; this.ownerName = ownerName; this.snapshot = snapshot; this.prompt = prompt;
        this.replay = replay; this.palette = palette; this.modelLabel = modelLabel;
        // List.copyOf gives unmodifiable copies and throws NullPointerException on a null list or
        // element.
        this.base = List.copyOf(base); this.aliases = List.copyOf(aliases);
    }
}
