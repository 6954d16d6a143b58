// Stand-in for Minecraft's SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * Only eight note block sounds; the real class has all.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = note("basedrum"), NOTE_BLOCK_BASS = note("bass"),
            NOTE_BLOCK_BELL = note("bell"), NOTE_BLOCK_CHIME = note("chime"), NOTE_BLOCK_HARP = note("harp"),
            NOTE_BLOCK_HAT = note("hat"), NOTE_BLOCK_PLING = note("pling"), NOTE_BLOCK_XYLOPHONE = note("xylophone");

    private static Holder<SoundEvent> note(String name) {
        return new Holder.Direct<>(new SoundEvent(new Identifier("minecraft", "block.note_block." + name)));
    }
}
