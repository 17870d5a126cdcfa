/*
 * Converts decoded ring records, each a map of field name to raw value, into Capacitor JSObject
 * health samples. samples picks a converter by frame code; each converter finds a timestamp with
 * first and parseDate, reads values with number or numberList, skips records without a usable date
 * or value, and builds each result with sample. Every sample holds type, value, unit, UTC ISO
 * start and end, a sampleId and a copy of its meta map. No state is kept between calls; every
 * list, map and formatter is created per call.
 */
package com.priledor.ring;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class RingNormalizer {
    /**
     * Upper bound on the number of characters stageCodes writes for one sleep session.
     */
    static final int MAX_STAGE_UNITS = 1440;

    private static final long MINUTE_MS = 60_000L;
    private static final long DAY_MS = 86_400_000L;
    /**
     * Order matters: a non-lenient SimpleDateFormat.parse(String) need not consume the whole text,
     * so a date-only pattern would accept a string that also has a time and drop the time. Longer
     * patterns come first so the most precise match wins.
     */
    private static final String[] DATE_PATTERNS = new String[] {
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
        "yyyy.MM.dd HH:mm:ss",
        "yyyy.MM.dd HH:mm",
        "yyyy.MM.dd",
    };

    private RingNormalizer() {}

    static List<JSObject> samples(String frameType, List<Map<String, Object>> records, String deviceId) {
        // Null or empty input and unknown frame codes all give a new empty list, never null.
        if (records == null || records.isEmpty() || frameType == null) {
            return new ArrayList<>();
        }

        // Each case label must be a compile-time constant, which is why the RingProtocol.Frame
        // codes are literal static final strings.
        switch (frameType) {
            case RingProtocol.Frame.TOTAL_ACTIVITY:
                return totalActivity(records, deviceId);
            case RingProtocol.Frame.DETAIL_ACTIVITY:
                return detailActivity(records, deviceId);
            case RingProtocol.Frame.DETAIL_SLEEP:
                return sleep(records, deviceId);
            case RingProtocol.Frame.CONTINUOUS_HEART_RATE:
                return continuousHeartRate(records, deviceId);
            case RingProtocol.Frame.SINGLE_HEART_RATE:
                return singleHeartRate(records, deviceId);
            case RingProtocol.Frame.HRV:
                return hrv(records, deviceId);
            case RingProtocol.Frame.SPO2:
                return spo2(records, deviceId);
            case RingProtocol.Frame.TEMPERATURE:
                return temperature(records, deviceId);
            default:
                return new ArrayList<>();
        }
    }

    private static List<JSObject> totalActivity(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            // A record without a parsable date yields nothing; each kept record covers one whole
            // day from its date.
            Long start = parseDate(first(record, "date"));
            if (start == null) continue;
            long end = start + DAY_MS;
            // Sharing one meta map across the five samples works because sample copies its entries
            // into a new payload.
            Map<String, Object> meta = meta("day");
            addIfPositive(samples, deviceId, RingProtocol.Metric.STEPS, number(record.get("step")), "count", start, end, meta);
            addIfPositive(samples, deviceId, RingProtocol.Metric.CALORIES, number(record.get("calories")), "kcal", start, end, meta);
            addIfPositive(samples, deviceId, RingProtocol.Metric.DISTANCE, number(record.get("distance")), "km", start, end, meta);
            // The active-minutes value is read from "activeMinutes" and, when that key is absent,
            // from "ExerciseTime".
            addIfPositive(samples, deviceId, RingProtocol.Metric.ACTIVE_MINUTES, number(first(record, "activeMinutes", "ExerciseTime")), "minute", start, end, meta);
            addIfPositive(samples, deviceId, RingProtocol.Metric.EXERCISE_MINUTES, number(record.get("exerciseMinutes")), "minute", start, end, meta);
        }
        return samples;
    }

    static List<JSObject> detailActivity(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date"));
            // The step array is read before the date check, but it is only used once the date has
            // parsed.
            double[] steps = numberList(first(record, "arraySteps", "detailMinterStep"));
            if (start == null) continue;
            double totalSteps = 0;
            int activeMinutes = 0;
            // Only positive entries count. For [0, 12, 30, 0] the total is 42 steps and "samples"
            // is 2.
            for (double step : steps) {
                if (step > 0) {
                    totalSteps += step;
                    activeMinutes++;
                }
            }
            // The window is always one minute from the record date, however many entries the array
            // holds.
            long end = start + MINUTE_MS;
            if (totalSteps > 0) {
                Map<String, Object> meta = meta("point");
                meta.put("samples", activeMinutes);
                samples.add(sample(deviceId, RingProtocol.Metric.STEPS, totalSteps, "count", start, end, meta));
            }
            Double calories = number(record.get("calories"));
            if (calories != null && calories > 0) {
                samples.add(sample(deviceId, RingProtocol.Metric.CALORIES, calories, "kcal", start, end, meta("point")));
            }
            Double distance = number(record.get("distance"));
            if (distance != null && distance > 0) {
                samples.add(sample(deviceId, RingProtocol.Metric.DISTANCE, distance, "km", start, end, meta("point")));
            }
        }
        return samples;
    }

    private static List<JSObject> sleep(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date", "startTime_SleepData"));
            if (start == null) continue;
            // A missing, zero or negative unit length becomes 1, which also selects the direct
            // stage-code mode in sleepStage.
            int unit = Math.max(1, (int) orZero(number(record.get("sleepUnitLength"))));
            double[] qualities = numberList(record.get("arraySleepQuality"));
            Map<String, Double> stageMinutes = new HashMap<>();
            // Each unit adds unit minutes to its stage. With unit 5 and qualities [10, 50, 120],
            // the values map to deep, rem and awake, 5 minutes each.
            for (double quality : qualities) {
                String stage = sleepStage(quality, unit);
                stageMinutes.put(stage, orZero(stageMinutes.get(stage)) + unit);
            }
            // Without per-unit stage data, fall back to the reported total duration.
            double inBedMinutes = qualities.length > 0 ? qualities.length * (double) unit : orZero(number(first(record, "totalSleepTime", "sleepLength")));
            // Records with neither per-unit data nor a positive reported total are dropped.
            if (inBedMinutes <= 0) continue;
            // Without per-unit data no awake time is known, so the whole duration counts as
            // asleep. In the example above, in bed is 15 and asleep is 10.
            double asleepMinutes = qualities.length > 0 ? inBedMinutes - orZero(stageMinutes.get("awake")) : inBedMinutes;

            Map<String, Object> meta = meta("session");
            meta.put("unitLength", unit);
            meta.put("inBedMinutes", inBedMinutes);
            // All four stage totals are always written, as 0 when a stage never occurs, so
            // consumers can rely on the keys.
            for (String stage : new String[] { "deep", "light", "rem", "awake" }) {
                meta.put(stage + "Minutes", orZero(stageMinutes.get(stage)));
            }
            if (qualities.length > 0) {
                meta.put("stages", stageCodes(qualities, unit));
            }
            // The value is asleep minutes clamped at 0, while the end time spans the full in-bed
            // duration in milliseconds.
            samples.add(sample(deviceId, RingProtocol.Metric.SLEEP, Math.max(0, asleepMinutes), "minute", start, start + (long) (inBedMinutes * MINUTE_MS), meta));
        }
        return samples;
    }

    // One character per unit (d/l/r/w), capped at MAX_STAGE_UNITS.
    static String stageCodes(double[] qualities, int unitLength) {
        // Only the stage string is capped. With 1500 units it has 1440 characters, while the
        // minute totals in sleep still count all 1500.
        int valueCount = Math.min(qualities.length, MAX_STAGE_UNITS);
        StringBuilder stages = new StringBuilder(valueCount);
        for (int index = 0; index < valueCount; index++) {
            String stage = sleepStage(qualities[index], unitLength);
            stages.append("deep".equals(stage) ? 'd' : "light".equals(stage) ? 'l' : "rem".equals(stage) ? 'r' : 'w');
        }
        return stages.toString();
    }

    // Unit length 1 carries stage codes directly; longer units carry a movement value that is bucketed by threshold.
    private static String sleepStage(double quality, int unitLength) {
        // In this mode any value other than 1, 2 or 3, including 0, counts as awake.
        if (unitLength <= 1) {
            if (quality == 1) return "deep";
            if (quality == 2) return "light";
            if (quality == 3) return "rem";
            return "awake";
        }
        // In raw terms, a value up to 10 is deep, up to 40 is light, up to 100 is rem, and
        // anything above is awake.
        double normalized = quality / 5.0;
        if (normalized <= 2) return "deep";
        if (normalized <= 8) return "light";
        if (normalized <= 20) return "rem";
        return "awake";
    }

    static List<JSObject> continuousHeartRate(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date"));
            // The readings come from the first key present among the three; zero entries count as
            // no reading.
            double[] values = numberList(first(record, "arrayHR", "arrayDynamicHR", "heartRate"));
            if (start == null) continue;
            double total = 0;
            int count = 0;
            for (double value : values) {
                if (value > 0) {
                    total += value;
                    count++;
                }
            }
            // A record whose readings are all zero or missing gives no sample rather than a zero
            // average.
            if (count == 0) continue;
            Map<String, Object> meta = meta("point");
            meta.put("measurement", "continuous");
            meta.put("samples", count);
            // Math.round returns a long, which widens back to double. Readings [60, 0, 72, 75]
            // average 207 / 3 = 69 bpm.
            samples.add(sample(deviceId, RingProtocol.Metric.HEART_RATE, Math.round(total / count), "bpm", start, start + MINUTE_MS, meta));
        }
        return samples;
    }

    private static List<JSObject> singleHeartRate(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date"));
            Double bpm = number(first(record, "onceHeartValue", "heartValue", "heartRate"));
            // Non-positive or unparsable readings are skipped along with undated records.
            if (start == null || bpm == null || bpm <= 0) continue;
            Map<String, Object> meta = meta("point");
            meta.put("measurement", "single");
            samples.add(sample(deviceId, RingProtocol.Metric.HEART_RATE, bpm, "bpm", start, start + MINUTE_MS, meta));
        }
        return samples;
    }

    private static List<JSObject> hrv(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date"));
            if (start == null) continue;
            long end = start + MINUTE_MS;
            // One record can give up to three one-minute samples (variability, stress, heart
            // rate), each with its own meta map.
            addIfPositive(
                samples,
                deviceId,
                RingProtocol.Metric.HEART_RATE_VARIABILITY,
                number(first(record, "hrv", "hrvValue")),
                "millisecond",
                start,
                end,
                meta("point")
            );
            addIfPositive(samples, deviceId, RingProtocol.Metric.STRESS, number(record.get("stress")), "score", start, end, meta("point"));
            Double bpm = number(record.get("heartRate"));
            if (bpm != null && bpm > 0) {
                Map<String, Object> meta = meta("point");
                // The "hrv" measurement tag separates this heart rate from continuous and single
                // readings, but it does not change the sampleId.
                meta.put("measurement", "hrv");
                samples.add(sample(deviceId, RingProtocol.Metric.HEART_RATE, bpm, "bpm", start, end, meta));
            }
        }
        return samples;
    }

    private static List<JSObject> spo2(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date"));
            // The first non-null of the three keys supplies the percentage; zero or negative
            // values are skipped.
            Double percent = number(first(record, "Blood_oxygen", "spo2", "automaticSpo2Data"));
            if (start == null || percent == null || percent <= 0) continue;
            Map<String, Object> meta = meta("point");
            meta.put("measurement", "automatic");
            samples.add(sample(deviceId, RingProtocol.Metric.SPO2, percent, "percent", start, start + MINUTE_MS, meta));
        }
        return samples;
    }

    private static List<JSObject> temperature(List<Map<String, Object>> records, String deviceId) {
        List<JSObject> samples = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Long start = parseDate(first(record, "date", "deviceRecordTime"));
            Double celsius = number(first(record, "temperature", "TempData"));
            // Only readings strictly between 20 and 45 are kept, so both bounds themselves are
            // rejected.
            if (start == null || celsius == null || celsius <= 20 || celsius >= 45) continue;
            Map<String, Object> meta = meta("point");
            Double status = number(record.get("temperatureStatus"));
            // The status is stored truncated to an int.
            if (status != null) meta.put("status", status.intValue());
            samples.add(sample(deviceId, RingProtocol.Metric.BODY_TEMPERATURE, celsius, "celsius", start, start + MINUTE_MS, meta));
        }
        return samples;
    }

    private static void addIfPositive(
        List<JSObject> samples,
        String deviceId,
        String type,
        Double value,
        String unit,
        long start,
        long end,
        Map<String, Object> meta
    ) {
        // Null, zero and negative values are dropped, so only measured values produce a sample.
        if (value == null || value <= 0) return;
        samples.add(sample(deviceId, type, value, unit, start, end, meta));
    }

    /**
     * The id is built from device, type, start in whole seconds and the meta bucket. Start 90500
     * ms gives "…|90|point", so two samples that share these four parts get the same id whatever
     * their value or other meta.
     */
    static JSObject sample(String deviceId, String type, double value, String unit, long start, long end, Map<String, Object> meta) {
        JSObject payload = new JSObject();
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            payload.put(entry.getKey(), entry.getValue());
        }
        JSObject sample = new JSObject();
        sample.put("type", type);
        sample.put("value", value);
        sample.put("unit", unit);
        sample.put("start", iso(start));
        sample.put("end", iso(end));
        // Integer division truncates the start to whole seconds; a meta without "bucket" would put
        // the text "null" into the id.
        sample.put("sampleId", deviceId + "|" + type + "|" + (start / 1000) + "|" + meta.get("bucket"));
        sample.put("meta", payload);
        return sample;
    }

    /**
     * Each call returns a new mutable map, so callers can add keys without affecting other
     * samples.
     */
    private static Map<String, Object> meta(String bucket) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("bucket", bucket);
        return meta;
    }

    /**
     * A key whose value is present but not numeric still wins, so later keys are not tried and
     * number then returns null.
     */
    private static Object first(Map<String, Object> record, String... keys) {
        for (String key : keys) {
            Object value = record.get(key);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Numbers and numeric strings, with surrounding whitespace trimmed, convert to double;
     * anything else, including null, gives null.
     */
    private static Double number(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static double orZero(Double value) {
        return value == null ? 0 : value;
    }

    private static double[] numberList(Object value) {
        // List input keeps its length and turns bad entries into 0, so per-unit positions such as
        // sleep units stay aligned.
        if (value instanceof List) {
            double[] values = new double[((List<?>) value).size()];
            int index = 0;
            for (Object item : (List<?>) value) {
                Double number = number(item);
                values[index++] = number == null ? 0 : number;
            }
            return values;
        }
        if (value instanceof String) {
            // String input splits on commas and whitespace and drops unparsable parts. "12, 30 45"
            // gives [12, 30, 45], and an empty string gives an empty array.
            String[] parts = ((String) value).trim().split("[\\s,]+");
            List<Double> numbers = new ArrayList<>(parts.length);
            for (String part : parts) {
                Double number = number(part);
                if (number != null) numbers.add(number);
            }
            double[] values = new double[numbers.size()];
            for (int index = 0; index < values.length; index++) {
                values[index] = numbers.get(index);
            }
            return values;
        }
        return new double[0];
    }

    static Long parseDate(Object value) {
        // A numeric value is taken as epoch milliseconds without any checks.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (!(value instanceof String)) return null;
        String text = ((String) value).trim();
        if (text.isEmpty()) return null;
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter per attempt means no formatter state is shared between calls;
                // non-lenient mode rejects out-of-range fields instead of rolling them over.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                // Text is read as local wall time and iso writes UTC. On a device at UTC+2, a
                // reading at 08:00 is emitted as 06:00:00.000Z.
                formatter.setTimeZone(TimeZone.getDefault());
                formatter.setLenient(false);
                Date parsed = formatter.parse(text);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static String iso(long milliseconds) {
        // The trailing Z is a literal, which is correct only because the zone is set to UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(milliseconds));
    }

    /**
     * Gives a new Calendar set to the current time in the default time zone and locale.
     */
    static Calendar now() {
        return Calendar.getInstance();
    }
}
