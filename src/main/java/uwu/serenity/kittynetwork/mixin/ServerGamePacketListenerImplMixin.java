/*
 * Gives the server-side game packet listener its own store of pseudo-configuration task managers,
 * one per channel id, each created lazily the first time it is requested.
 */
package uwu.serenity.kittynetwork.mixin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_2960;
import net.minecraft.class_3244;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import uwu.serenity.kittynetwork.api.NetworkChannel;
import uwu.serenity.kittynetwork.configuration.PseudoConfigurationNetworkManager;
import uwu.serenity.kittynetwork.injection.IServerGamePacketListenerImpl;

@Mixin(class_3244.class)
public class ServerGamePacketListenerImplMixin implements IServerGamePacketListenerImpl {

    /**
     * Keyed by channel id, so channel objects sharing an id share one manager for this listener.
     */
    @Unique private final ConcurrentMap<class_2960, PseudoConfigurationNetworkManager>
        configurationTaskManagers = new ConcurrentHashMap<>();

    @Override
    public @NotNull PseudoConfigurationNetworkManager kittynetwork$configurationTaskManager(
        @NotNull NetworkChannel channel) {
        // computeIfAbsent creates at most one manager per id. The channel must also implement
        // Provider or the cast throws ClassCastException. The listener passes itself, cast through
        // Object, so the manager is tied to this connection.
        return configurationTaskManagers.computeIfAbsent(channel.getId(),
            key -> ((PseudoConfigurationNetworkManager.Provider) channel).createTaskManager(
                (class_3244) (Object) this));
    }

}
