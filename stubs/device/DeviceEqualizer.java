/*
 * Stand-in for a device's equalizer engine: Robolectric's Equalizer shadow knows no level range
 * and answers a band level that was never set with 4 bytes where Equalizer reads 2. Here the
 * range is -1500..1500 mB, as on common devices, and a fresh band reads as level 0.
 * Registered with @Config(shadows = ...) by the player tests and the start runner.
 */
package device;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        if (key.remaining() == 4 && key.getInt(key.position()) == Equalizer.PARAM_LEVEL_RANGE) {
            // The range is fixed here for every band, while a device's Equalizer reports the range
            // its own engine supports.
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, (short) -1500).putShort(2, (short) 1500));
        }
        if (key.remaining() == 8 && key.getInt(key.position()) == Equalizer.PARAM_BAND_LEVEL) {
            return Optional.of(ByteBuffer.wrap(new byte[2]));
        }
        return super.getDefaultParameter(parameter);
    }
}
