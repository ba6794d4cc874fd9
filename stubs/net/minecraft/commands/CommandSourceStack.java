// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command and from where: the source that gets the output, position, rotation, level,
 * permission level, names, server and the entity (if any). Success and failure messages go to
 * the source.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource f_81288_;
    private final Vec3 worldPosition;
    private final ServerLevel f_81290_;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    private final Entity entity;
    private final Vec2 rotation;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level,
                              int permissionLevel, String textName, Component displayName,
                              MinecraftServer server, Entity entity) {
        this(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level,
                               int permissionLevel, String textName, Component displayName,
                               MinecraftServer server, Entity entity, boolean silent) {
        this.f_81288_ = source;
        this.worldPosition = position;
        this.rotation = rotation;
        this.f_81290_ = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /**
     * A source for an entity (a player, for instance): messages go to the entity, position,
     * rotation and level are the entity's.
     */
    public static CommandSourceStack forEntity(Entity entity, int permissionLevel) {
        CommandSource source = entity instanceof CommandSource own ? own : new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                entity.m_213846_(message);
            }
        };
        ServerLevel level = entity.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null;
        Component name = entity.m_7755_();
        return new CommandSourceStack(source, entity.m_20182_(), new Vec2(entity.m_146909_(), entity.m_146908_()),
                level, permissionLevel, name.getString(), name, entity.m_20194_(), entity);
    }

    public CommandSource getSource() {
        return f_81288_;
    }

    @Override
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The position the command runs at. */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** The level the command runs in. */
    public ServerLevel m_81372_() {
        return f_81290_;
    }

    /** The entity running the command, or null. */
    public Entity m_81373_() {
        return entity;
    }

    /** The player running the command, or null. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** The player running the command; fails when it is not run by a player. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /** The rotation (x: pitch, y: yaw). */
    public Vec2 m_81376_() {
        return rotation;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /** Sends a success message to the source, when it accepts them. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here; Minecraft also relays the message to operators when it is
        // true and the source informs admins.
        if (!silent && f_81288_.acceptsSuccess()) {
            f_81288_.m_213846_(message.get());
        }
    }

    /** Sends a failure message to the source in red, when it accepts them. */
    public void m_81352_(Component message) {
        if (!silent && f_81288_.acceptsFailure()) {
            f_81288_.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }
}
