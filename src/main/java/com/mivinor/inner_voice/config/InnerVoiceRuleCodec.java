/*
 * Converts inner-voice rules between JSON text and InnerVoiceRule values, reading leniently.
 * decode fills each absent or mistyped field from a default and records unknown enum names, bad
 * stage times and bad sound matchers in one shared error list. It then appends the rule's own
 * validate() results. Small readers (object, array, string and the numeric and boolean ones)
 * absorb missing keys and type mismatches, so the section decoders can read without null checks.
 * Enum names are written lowercase and matched case-insensitively on read, so an encoded rule
 * decodes back to the same constants.
 */
package com.mivinor.inner_voice.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivinor.inner_voice.api.EncounterTiming;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicConflictMode;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.PresentationPolicy;
import com.mivinor.inner_voice.api.SoundMatchRule;
import com.mivinor.inner_voice.api.TextEffect;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.api.VoiceTheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class InnerVoiceRuleCodec {
	/**
	 * Pretty-printed and without HTML escaping, so characters such as < or & appear literally in
	 * saved files; decode parses through the same instance.
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private InnerVoiceRuleCodec() {
	}

	/**
	 * Returns a rule-less failure only when the text is not a JSON object or parses to nothing;
	 * otherwise it builds a rule and returns it alongside any decode or validation errors, so
	 * callers must check valid() rather than rule() != null. Missing top-level fields default to
	 * schemaVersion 1, targetKind ENTITY, enabled false, priority 0, activationRange 64,
	 * textDistance 32 and textScale 1.
	 */
	public static DecodeResult decode(String json) {
		try {
			JsonObject root = GSON.fromJson(json, JsonObject.class);
			// Gson yields null rather than throwing for empty input.
			if (root == null) {
				return DecodeResult.failure("Rule document is empty");
			}
			// Problems found while reading go here first, so they are listed ahead of the messages
			// from rule.validate().
			List<String> decodeErrors = new ArrayList<>();
			int schemaVersion = integer(root, "schemaVersion", 1);
			String id = string(root, "id", "");
			InnerVoiceRule.TargetKind targetKind = enumValue(InnerVoiceRule.TargetKind.class,
				string(root, "targetKind", "ENTITY"), InnerVoiceRule.TargetKind.ENTITY, "targetKind", decodeErrors);
			String target = string(root, "target", "");
			boolean enabled = bool(root, "enabled", false);
			int priority = integer(root, "priority", 0);
			double activationRange = decimal(root, "activationRange", 64.0D);
			double textDistance = decimal(root, "textDistance", 32.0D);
			double textScale = decimal(root, "textScale", 1.0D);
			List<VoiceStage> stages = decodeStages(array(root, "stages"), decodeErrors);
			VoiceTheme theme = decodeTheme(object(root, "theme"));
			PresentationPolicy presentation = decodePresentation(object(root, "presentation"));
			MusicPolicy policy = decodeMusicPolicy(object(root, "musicPolicy"), decodeErrors);
			Map<String, JsonElement> extensions = decodeExtensions(object(root, "extensions"));
			InnerVoiceRule rule = new InnerVoiceRule(schemaVersion, id, targetKind, target, enabled, priority,
				activationRange, textDistance, textScale, stages, theme, presentation, policy, extensions);
			List<String> errors = new ArrayList<>(decodeErrors);
			errors.addAll(rule.validate());
			// A rule with errors is still handed back so callers can inspect it; its valid() stays
			// false.
			return errors.isEmpty() ? DecodeResult.success(rule) : new DecodeResult(rule, errors);
		} catch (JsonParseException exception) {
			return DecodeResult.failure("Invalid JSON: " + exception.getMessage());
		} catch (IllegalStateException exception) {
			return DecodeResult.failure("Invalid JSON: " + exception.getMessage());
		}
	}

	/**
	 * Always stamps CURRENT_SCHEMA_VERSION, not the rule's own schemaVersion, so a rule read with
	 * version 1 is written with the current one. Extensions are omitted when empty, and the
	 * trailing line separator ends the file with a newline.
	 */
	public static String encode(InnerVoiceRule rule) {
		JsonObject root = new JsonObject();
		root.addProperty("schemaVersion", InnerVoiceRule.CURRENT_SCHEMA_VERSION);
		root.addProperty("id", rule.id());
		root.addProperty("targetKind", rule.targetKind().name().toLowerCase(Locale.ROOT));
		root.addProperty("target", rule.target());
		root.addProperty("enabled", rule.enabled());
		root.addProperty("priority", rule.priority());
		root.addProperty("activationRange", rule.activationRange());
		root.addProperty("textDistance", rule.textDistance());
		root.addProperty("textScale", rule.textScale());
		root.add("stages", encodeStages(rule.stages()));
		root.add("theme", encodeTheme(rule.theme()));
		root.add("presentation", encodePresentation(rule.presentationPolicy()));
		root.add("musicPolicy", encodeMusicPolicy(rule.musicPolicy()));
		if (!rule.extensions().isEmpty()) {
			JsonObject extensions = new JsonObject();
			rule.extensions().forEach(extensions::add);
			root.add("extensions", extensions);
		}
		return GSON.toJson(root) + System.lineSeparator();
	}

	/**
	 * Each colour key is read as text (null when absent or non-primitive) and passed to parseRgb
	 * with the matching VoiceTheme.DEFAULT colour as fallback; an empty object therefore gives the
	 * default colours.
	 */
	static VoiceTheme decodeTheme(JsonObject value) {
		VoiceTheme defaults = VoiceTheme.DEFAULT;
		return new VoiceTheme(
			VoiceTheme.parseRgb(string(value, "main", null), defaults.mainRgb()),
			VoiceTheme.parseRgb(string(value, "accent", null), defaults.accentRgb()),
			VoiceTheme.parseRgb(string(value, "glow", null), defaults.glowRgb()),
			VoiceTheme.parseRgb(string(value, "shadow", null), defaults.shadowRgb())
		);
	}

	static JsonObject encodeTheme(VoiceTheme theme) {
		JsonObject value = new JsonObject();
		value.addProperty("main", VoiceTheme.formatRgb(theme.mainRgb()));
		value.addProperty("accent", VoiceTheme.formatRgb(theme.accentRgb()));
		value.addProperty("glow", VoiceTheme.formatRgb(theme.glowRgb()));
		value.addProperty("shadow", VoiceTheme.formatRgb(theme.shadowRgb()));
		return value;
	}

	/**
	 * value always comes from object(), so has() is safe to call. A present suppress or protect
	 * key replaces the defaults even when it is not an array: array() then yields an empty array,
	 * so "suppress": 5 clears the defaults and records no error.
	 */
	private static MusicPolicy decodeMusicPolicy(JsonObject value, List<String> errors) {
		MusicPolicy defaults = MusicPolicy.DEFAULT;
		MusicConflictMode conflictMode = enumValue(MusicConflictMode.class, string(value, "conflictMode", null),
			defaults.conflictMode(), "musicPolicy.conflictMode", errors);
		float trackGain = (float) decimal(value, "trackGain", defaults.trackGain());
		float duckGain = (float) decimal(value, "duckGain", defaults.duckGain());
		double targetLufs = decimal(value, "targetLufs", defaults.targetLufs());
		JsonObject timingValue = object(value, "timing");
		EncounterTiming timing = new EncounterTiming(
			longValue(timingValue, "acquireMs", defaults.timing().acquireMs()),
			longValue(timingValue, "lossGraceMs", defaults.timing().lossGraceMs()),
			longValue(timingValue, "fadeInMs", defaults.timing().fadeInMs()),
			longValue(timingValue, "fadeOutMs", defaults.timing().fadeOutMs())
		);
		return new MusicPolicy(conflictMode, trackGain, duckGain, targetLufs, timing,
			value.has("suppress") ? decodeMatchers(array(value, "suppress"), errors, "musicPolicy.suppress") : defaults.suppress(),
			value.has("protect") ? decodeMatchers(array(value, "protect"), errors, "musicPolicy.protect") : defaults.protect());
	}

	/**
	 * An effects array, when present, decides the set alone: non-primitive entries and unknown
	 * names are dropped without an error, and an empty array gives no effects. Without it, the
	 * boolean form applies: TYPEWRITER always, plus VERTICAL_SHAKE when perGlyphMotion is true.
	 * Because encodePresentation writes both keys, the array wins when the file is read back.
	 */
	static PresentationPolicy decodePresentation(JsonObject value) {
		EnumSet<TextEffect> effects = EnumSet.noneOf(TextEffect.class);
		if (value != null && value.has("effects") && value.get("effects").isJsonArray()) {
			for (JsonElement element : value.getAsJsonArray("effects")) {
				if (!element.isJsonPrimitive()) {
					continue;
				}
				try {
					effects.add(TextEffect.valueOf(element.getAsString().trim().toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException ignored) {
					// Unknown effect names are skipped.
				}
			}
		} else {
			effects.add(TextEffect.TYPEWRITER);
			if (bool(value, "perGlyphMotion", false)) {
				effects.add(TextEffect.VERTICAL_SHAKE);
			}
		}
		return new PresentationPolicy(effects,
			(float) decimal(value, "motionStrength", 1.0D),
			(float) decimal(value, "motionSpeed", 1.0D),
			(float) decimal(value, "parallaxStrength", 1.0D));
	}

	static JsonObject encodePresentation(PresentationPolicy policy) {
		JsonObject value = new JsonObject();
		JsonArray effects = new JsonArray();
		policy.effects().stream().map(effect -> effect.name().toLowerCase(Locale.ROOT)).forEach(effects::add);
		value.add("effects", effects);
		value.addProperty("perGlyphMotion", policy.perGlyphMotion());
		value.addProperty("motionStrength", policy.motionStrength());
		value.addProperty("motionSpeed", policy.motionSpeed());
		value.addProperty("parallaxStrength", policy.parallaxStrength());
		return value;
	}

	private static JsonObject encodeMusicPolicy(MusicPolicy policy) {
		JsonObject value = new JsonObject();
		value.addProperty("conflictMode", policy.conflictMode().name().toLowerCase(Locale.ROOT));
		value.addProperty("trackGain", policy.trackGain());
		value.addProperty("duckGain", policy.duckGain());
		value.addProperty("targetLufs", policy.targetLufs());
		JsonObject timing = new JsonObject();
		timing.addProperty("acquireMs", policy.timing().acquireMs());
		timing.addProperty("lossGraceMs", policy.timing().lossGraceMs());
		timing.addProperty("fadeInMs", policy.timing().fadeInMs());
		timing.addProperty("fadeOutMs", policy.timing().fadeOutMs());
		value.add("timing", timing);
		value.add("suppress", encodeMatchers(policy.suppress()));
		value.add("protect", encodeMatchers(policy.protect()));
		return value;
	}

	/**
	 * index advances for every element, so error positions match the JSON array; a two-element
	 * array whose second entry is the number 3 reports path[1]. A string that SoundMatchRule.parse
	 * rejects (null) or parses to a blank value is reported the same way.
	 */
	private static List<SoundMatchRule> decodeMatchers(JsonArray values, List<String> errors, String path) {
		List<SoundMatchRule> result = new ArrayList<>();
		int index = 0;
		for (JsonElement value : values) {
			SoundMatchRule rule = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
					? SoundMatchRule.parse(value.getAsString()) : null;
			if (rule != null && !rule.value().isBlank()) {
				result.add(rule);
			} else {
				errors.add(path + "[" + index + "] must be a non-blank string");
			}
			index++;
		}
		return List.copyOf(result);
	}

	/**
	 * Non-object elements are skipped but still advance index, which serves as both the default id
	 * and the error position. The id argument is always evaluated, so index++ runs for each object
	 * stage and index - 1 is that stage's position: [5, {}] gives one stage with id stage_1. A
	 * stage with an unknown time is kept but reported.
	 */
	private static List<VoiceStage> decodeStages(JsonArray values, List<String> errors) {
		List<VoiceStage> result = new ArrayList<>();
		int index = 0;
		for (JsonElement element : values) {
			if (!element.isJsonObject()) {
				index++;
				continue;
			}
			JsonObject value = element.getAsJsonObject();
			String id = string(value, "id", "stage_" + index++);
			double healthMin = decimal(value, "healthMin", 0.0D);
			double healthMax = decimal(value, "healthMax", 100.0D);
			String time = string(value, "time", "all");
			// The check trims and ignores case, while the stage stores the raw text.
			if (!List.of("all", "day", "night").contains(time.toLowerCase(Locale.ROOT).trim())) {
				errors.add("stages[" + Math.max(0, index - 1) + "].time has unknown value: " + time);
			}
			List<String> music = strings(array(value, "music"));
			List<String> text = strings(array(value, "text"));
			// A theme key that is not an object means no override (null), not the default theme.
			VoiceTheme theme = value.has("theme") && value.get("theme").isJsonObject()
				? decodeTheme(value.getAsJsonObject("theme")) : null;
			result.add(new VoiceStage(id, healthMin, healthMax, time, music, text, theme, decodeExtensions(object(value, "extensions"))));
		}
		// If no object stage survives, including for an empty or missing array, one default stage
		// stands in, so a decoded rule has at least one stage.
		return result.isEmpty() ? List.of(VoiceStage.defaultStage()) : List.copyOf(result);
	}

	/**
	 * Theme and extensions keys are written only when present, matching decodeStages, which reads
	 * their absence as no override and no extensions.
	 */
	private static JsonArray encodeStages(List<VoiceStage> stages) {
		JsonArray values = new JsonArray();
		for (VoiceStage stage : stages) {
			JsonObject value = new JsonObject();
			value.addProperty("id", stage.id());
			value.addProperty("healthMin", stage.healthMin());
			value.addProperty("healthMax", stage.healthMax());
			value.addProperty("time", stage.time());
			value.add("music", encodeStrings(stage.music()));
			value.add("text", encodeStrings(stage.text()));
			if (stage.themeOverride() != null) {
				value.add("theme", encodeTheme(stage.themeOverride()));
			}
			if (!stage.extensions().isEmpty()) {
				JsonObject extensions = new JsonObject();
				stage.extensions().forEach(extensions::add);
				value.add("extensions", extensions);
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Non-string and blank entries are dropped silently, unlike matchers, which report theirs.
	 */
	private static List<String> strings(JsonArray values) {
		List<String> result = new ArrayList<>();
		for (JsonElement value : values) {
			if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && !value.getAsString().isBlank()) {
				result.add(value.getAsString());
			}
		}
		return List.copyOf(result);
	}

	private static JsonArray encodeStrings(List<String> strings) {
		JsonArray result = new JsonArray();
		strings.forEach(result::add);
		return result;
	}

	/**
	 * Writes expression() strings, which decodeMatchers later passes back to SoundMatchRule.parse.
	 */
	private static JsonArray encodeMatchers(List<SoundMatchRule> rules) {
		JsonArray values = new JsonArray();
		rules.forEach(rule -> values.add(rule.expression()));
		return values;
	}

	/**
	 * Deep-copies each value so the rule shares no mutable JSON nodes with the parsed document;
	 * the LinkedHashMap keeps the document's key order for re-encoding.
	 */
	private static Map<String, JsonElement> decodeExtensions(JsonObject value) {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		value.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().deepCopy()));
		return result;
	}

	/**
	 * Returns a fresh, detached empty object for a missing, JSON-null or non-object value; writes
	 * to it never reach owner.
	 */
	static JsonObject object(JsonObject owner, String key) {
		return owner != null && owner.has(key) && owner.get(key).isJsonObject()
			? owner.getAsJsonObject(key) : new JsonObject();
	}

	private static JsonArray array(JsonObject owner, String key) {
		return owner != null && owner.has(key) && owner.get(key).isJsonArray()
			? owner.getAsJsonArray(key) : new JsonArray();
	}

	/**
	 * Any primitive is read as text, so 5 or true becomes "5" or "true"; JSON null, objects and
	 * arrays give the fallback.
	 */
	private static String string(JsonObject owner, String key, String fallback) {
		try {
			return owner != null && owner.has(key) && owner.get(key).isJsonPrimitive()
				? owner.get(key).getAsString() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Unlike string, these readers do not check the type first. A mismatch such as an object, JSON
	 * null or an unparseable string makes Gson throw, and the catch returns the fallback without
	 * recording an error. A string primitive is parsed, so "true" is accepted.
	 */
	private static boolean bool(JsonObject owner, String key, boolean fallback) {
		try {
			return owner != null && owner.has(key) ? owner.get(key).getAsBoolean() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * A quoted "12" is parsed to 12, while "abc" or an array falls back silently.
	 */
	private static int integer(JsonObject owner, String key, int fallback) {
		try {
			return owner != null && owner.has(key) ? owner.get(key).getAsInt() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static long longValue(JsonObject owner, String key, long fallback) {
		try {
			return owner != null && owner.has(key) ? owner.get(key).getAsLong() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static double decimal(JsonObject owner, String key, double fallback) {
		try {
			return owner != null && owner.has(key) ? owner.get(key).getAsDouble() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * A null value means the key was absent and is not an error. Otherwise the name is trimmed and
	 * upper-cased, so " entity " matches ENTITY, and an unmatched name is reported under path
	 * before the fallback is used.
	 */
	private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback, String path, List<String> errors) {
		if (value == null) {
			return fallback;
		}
		try {
			return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			errors.add(path + " has unknown value: " + value);
			return fallback;
		}
	}

	/**
	 * rule can be non-null while errors is non-empty when the document parsed but failed checks;
	 * failure() leaves rule null.
	 */
	public record DecodeResult(InnerVoiceRule rule, List<String> errors) {
		public DecodeResult {
			// Copies the list so later changes to the caller's list do not show through; null
			// becomes empty.
			errors = errors == null ? List.of() : List.copyOf(errors);
		}


		public static DecodeResult success(InnerVoiceRule rule) {
			return new DecodeResult(rule, List.of());
		}

		public static DecodeResult failure(String error) {
			return new DecodeResult(null, List.of(error));
		}

		public boolean valid() {
			return rule != null && errors.isEmpty();
		}
	}
}
