/*
 * Translates a packet block state global ID into a BlockShapes2 material ID. encode looks up the
 * wrapped state and turns its type name into a Bukkit Material through resolveMaterial. It then
 * passes that material and the state's text form to BlockShapes2.fromStateText. resolveMaterial
 * reflectively calls a no-argument method named by lookupNames, which is filled once at class load
 * by decode.
 */
package anticheat;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bukkit.Material;

public final class BlockMaterialResolver {

    private static final String[] lookupNames = new String[] {new String(decode("84nMW39z"), StandardCharsets.UTF_8)};

    private BlockMaterialResolver() {}

    /**
     * Encodes packet block state into BlockShapes2 material ID.
     *
     * @param globalId packet block state global ID
     * @return encoded material ID
     */
    public static int encode(int globalId) {
        try {
            WrappedBlockState state = WrappedBlockState.getByGlobalId(globalId);
            // Unknown IDs and typeless states give 0, the same result as any failure.
            if (state == null || state.getType() == null) {
                return 0;
            }
            Material material = resolveMaterial(state.getType().getName());
            return material == null ? 0 : BlockShapes2.fromStateText(material, state.toString());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Material resolveMaterial(Object packetName) {
        if (packetName == null) {
            return null;
        }
        String text = packetName.toString();
        try {
            // If the name object has no such method or the call fails, text keeps its toString
            // value.
            Method method = packetName.getClass().getMethod(lookupNames[0]);
            Object lookup = method.invoke(packetName);
            if (lookup != null) {
                text = lookup.toString();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Strip a namespace prefix such as "minecraft:"
        int colon = text.indexOf(':');
        if (colon >= 0) {
            text = text.substring(colon + 1);
        }
        // getMaterial returns null for unknown names, which encode turns into 0.
        return Material.getMaterial(text.toUpperCase(Locale.ROOT));
    }

    /**
     * Base64-decodes s, then XORs each byte with a 16-byte key that repeats. Each key byte is the
     * top byte of a linear congruential generator started from a fixed seed.
     */
    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] key = new byte[16];
        int state = -392681292;
        for (int i = 0; i < key.length; i++) {
            state = state * 1_103_515_245 + 12_345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return bytes;
    }
}
