// Stand-in for Minecraft's ServerLevel: particles and sounds go to the DEBUG log.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.*;
import net.minecraft.world.level.Level;
import org.slf4j.*;

public class ServerLevel extends Level {
    private static final Logger LOG = LoggerFactory.getLogger("ServerLevel");

    public ServerLevel(ResourceKey<Level> dimension) { super(dimension); }

    public boolean sendParticles(ServerPlayer player, DustParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        LOG.debug("Particle {} at {} {} {} for {}", particle, x, y, z, player.getGameProfile().name());
        // Always true, with no distance check; the real method returns false when the player is
        // too far.
        return true;
    }

    public void playSound(ServerPlayer except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
        LOG.debug("Sound {} at {} {} {}", sound.value().location(), x, y, z);
    }
}
