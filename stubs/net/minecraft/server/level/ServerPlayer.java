// Stand-in for Minecraft's ServerPlayer: position, look, permissions and chat of an online player.
package net.minecraft.server.level;

import java.util.*;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.*;
import org.slf4j.LoggerFactory;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final Map<String, Boolean> permissionNodes = new HashMap<>();
    public int permissionLevel;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final GameProfile profile;
    private double x, y, z;
    private float yRot, xRot;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this.server = server; this.level = level; this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public UUID getUUID() { return profile.id(); }
    public ServerLevel level() { return level; }
    /**
     * A new Inventory on every call; a real player keeps one.
     */
    public Inventory getInventory() { return new Inventory(this); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, y + 1.62, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Samples the look ray every 0.01 blocks, ignoring partialTick and fluids, and any non-air
     * block is a hit; the real pick ray-casts against block shapes.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(), look = getLookAngle();
        for (double step = 0; step <= distance; step += 0.01) {
            BlockPos pos = BlockPos.containing(eye.x + look.x * step, eye.y + look.y * step, eye.z + look.z * step);
            if (!level.getBlockState(pos).isAir()) return new BlockHitResult(pos);
        }
        return new HitResult(HitResult.Type.MISS);
    }

    public void sendSystemMessage(Component message) { server.print("[" + profile.name() + "] " + message.getString()); }

    public void sendOverlayMessage(Component message) {
        LoggerFactory.getLogger("ServerPlayer").debug("Action bar for {}: {}", profile.name(), message.getString());
    }
}
