/*
 * A bStats custom chart that reports several named integer arrays, pulled from a Callable each
 * time the chart is built. Entries with empty arrays are dropped, and the chart yields null when
 * nothing remains. Otherwise the arrays are nested under a single field whose name comes from
 * decodeString.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bstats.charts.CustomChart;
import org.bstats.json.JsonObjectBuilder;

public class MultiValueChart extends CustomChart {

    private final Callable<Map<String, int[]>> dataSupplier;

    private static final String[] labels = {
        new String(decodeString("ieEvQQuM"), StandardCharsets.UTF_8)
    };

    public MultiValueChart(String chartId, Callable<Map<String, int[]>> callable) {
        super(chartId);
        this.dataSupplier = callable;
    }

    @Override
    protected JsonObjectBuilder.JsonObject getChartData() throws Exception {
        JsonObjectBuilder valuesBuilder = new JsonObjectBuilder();
        // The supplier runs on every build, and any exception it throws passes out of
        // getChartData.
        Map<String, int[]> map = dataSupplier.call();
        if (map == null || map.isEmpty()) {
            return null;
        }
        
        boolean allSkipped = true;
        for (Map.Entry<String, int[]> entry : map.entrySet()) {
            if (entry.getValue().length == 0) {
                continue;
            }

            allSkipped = false;
            valuesBuilder.appendField(entry.getKey(), entry.getValue());
        }

        // Null is returned both for a null or empty map and for one whose arrays are all empty, so
        // such charts send no values.
        if (allSkipped) {
            return null;
        }

        JsonObjectBuilder chartBuilder = new JsonObjectBuilder();
        return chartBuilder.appendField(labels[0], valuesBuilder.build()).build();
    }

    /**
     * Base64 decoding followed by a repeating 16-byte XOR key from a linear congruential sequence,
     * as in ContainerClickCheck but with a different seed.
     */
    private static byte[] decodeString(String encoded) {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] data = decoder.decode(encoded);
        
        byte[] key = new byte[16];
        int seed = -584140760;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
