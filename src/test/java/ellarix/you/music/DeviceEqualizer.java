/*
 * Gives Robolectric's equalizer shadow a level range, five bands with centre frequencies and two
 * named presets, answering parameter queries from fixed tables. getDefaultParameter takes the
 * parameter id from the first int of the query and an optional index from the second.
 * native_setParameter, when a preset is chosen, first stores that preset's level for each band
 * through the parent shadow, then stores the preset itself.
 */
package ellarix.you.music;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

/**
 * The device's equalizer (Robolectric's ShadowEqualizer has bands but no level range or presets):
 * five bands from -1500 to 1500 mB with their centre frequencies, and two presets that set the
 * band levels when used.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    private static final short[][] PRESETS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}};
    private static final String[] PRESET_NAMES = {"Normal", "Rock"};
    private static final int[] CENTRE_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        // duplicate leaves the caller's buffer position untouched, and the native order matches
        // the buffers built by buffer().
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        // Queries of at least 8 bytes carry a band or preset index after the id; shorter ones use
        // 0.
        int arg = p.capacity() >= 8 ? p.getInt(4) : 0;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                // flip resets the position to 0, so the reader starts at the values just written.
                return Optional.of(buffer(4).putShort((short) -1500).putShort((short) 1500).flip());
            case Equalizer.PARAM_BAND_LEVEL:
                // Before any preset is chosen, every band reads a level of 0.
                return Optional.of(buffer(2).putShort((short) 0).flip());
            case Equalizer.PARAM_CENTER_FREQ:
                // arg indexes the five bands, so an index outside 0–4 throws.
                return Optional.of(buffer(4).putInt(CENTRE_FREQUENCIES[arg]).flip());
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(buffer(2).putShort((short) PRESETS.length).flip());
            case Equalizer.PARAM_GET_PRESET_NAME:
                // The name bytes are padded with zeros to the maximum string size the equalizer
                // reads.
                return Optional.of(ByteBuffer.wrap(Arrays.copyOf(PRESET_NAMES[arg].getBytes(), Equalizer.PARAM_STRING_SIZE_MAX)));
            default:
                return super.getDefaultParameter(param);
        }
    }

    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            // The value's first short is the preset index and picks a row of PRESETS.
            short[] levels = PRESETS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
            for (int band = 0; band < levels.length; band++) {
                byte[] key = buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                // Each level is stored under the same 8-byte key that a band-level query builds,
                // so later reads of any band return the preset's level.
                super.native_setParameter(8, key, 2, buffer(2).putShort(levels[band]).array());
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }
}
