/*
 * Stores each rule as a JSON file under one directory, at a path derived from its namespaced id,
 * and reads the tree back through InnerVoiceRuleCodec. load collects every valid rule and turns
 * read, decode, validation and duplicate-id failures into Problem entries instead of throwing.
 * save validates, writes a temporary sibling, keeps a .bak of the previous file and then moves the
 * new file into place. delete renames matching files to a .deleted name rather than removing them.
 * Only names ending in .json are scanned, so .tmp, .bak and .deleted siblings are never loaded.
 */
package com.mivinor.inner_voice.config;

import com.mivinor.inner_voice.api.InnerVoiceRule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class InnerVoiceRuleRepository {
	/**
	 * Made absolute and normalized once, so the prefix check in resolveRuleFile compares paths of
	 * the same form.
	 */
	private final Path directory;

	public InnerVoiceRuleRepository(Path directory) {
		this.directory = directory.toAbsolutePath().normalize();
	}

	/**
	 * A missing directory is not a problem and yields an empty result. Files are sorted by path
	 * string before decoding, so when two files share an id, the first in that order is kept and
	 * each later one is reported as a duplicate; Map.copyOf does not keep this order.
	 */
	public LoadResult load() {
		Map<String, InnerVoiceRule> rules = new LinkedHashMap<>();
		List<Problem> problems = new ArrayList<>();
		if (Files.notExists(this.directory)) {
			return new LoadResult(Map.of(), List.of());
		}
		// Depth 8 bounds how far into namespace subfolders the scan goes. toList() lists
		// everything before any file is read, so a traversal failure surfaces here as
		// UncheckedIOException before any rule is decoded.
		try (Stream<Path> paths = Files.walk(this.directory, 8)) {
			for (Path file : paths.filter(Files::isRegularFile)
				.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
				.sorted(Comparator.comparing(Path::toString))
				.toList()) {
				try {
					InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode(Files.readString(file, StandardCharsets.UTF_8));
					// A document with errors contributes all its messages and no rule, even when
					// decode built one.
					if (!decoded.valid()) {
						decoded.errors().forEach(error -> problems.add(new Problem(file, error)));
						continue;
					}
					InnerVoiceRule previous = rules.putIfAbsent(decoded.rule().id(), decoded.rule());
					if (previous != null) {
						problems.add(new Problem(file, "Duplicate rule id: " + decoded.rule().id()));
					}
				} catch (IOException exception) {
					problems.add(new Problem(file, "Read failed: " + exception.getMessage()));
				}
			}
		} catch (IOException | UncheckedIOException exception) {
			problems.add(new Problem(this.directory, "Rule scan failed: " + exception.getMessage()));
		}
		return new LoadResult(Map.copyOf(rules), List.copyOf(problems));
	}

	/**
	 * Validation runs before anything touches disk. The new content is fully written to .tmp
	 * before the current file is copied to .bak (replacing any older backup), so a failed write
	 * leaves the current file untouched. The move then replaces it, atomically where the file
	 * system allows.
	 */
	public Path save(InnerVoiceRule rule) throws IOException {
		List<String> errors = rule.validate();
		if (!errors.isEmpty()) {
			throw new IOException(String.join("; ", errors));
		}
		Files.createDirectories(this.directory);
		Path target = resolveRuleFile(rule.id());
		Files.createDirectories(target.getParent());
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
		Path backup = target.resolveSibling(target.getFileName() + ".bak");
		Files.writeString(temporary, InnerVoiceRuleCodec.encode(rule), StandardCharsets.UTF_8);
		if (Files.exists(target)) {
			Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		try {
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

	/**
	 * Matches decoded ids exactly against the trimmed, lower-cased argument. Every matching file
	 * is moved, including duplicates and documents that fail validation, since decode still
	 * returns their rule; unreadable files are skipped. Returns true if at least one file moved.
	 */
	public boolean delete(String ruleId) throws IOException {
		if (Files.notExists(this.directory)) {
			return false;
		}
		String normalizedId = ruleId == null ? "" : ruleId.trim().toLowerCase(Locale.ROOT);
		List<Path> files;
		try (Stream<Path> paths = Files.walk(this.directory, 8)) {
			files = paths.filter(Files::isRegularFile)
				.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
				.toList();
		} catch (UncheckedIOException exception) {
			// Unwraps the walk's wrapped failure into the IOException this method declares.
			throw exception.getCause();
		}
		boolean removed = false;
		for (Path target : files) {
			InnerVoiceRuleCodec.DecodeResult decoded;
			try {
				decoded = InnerVoiceRuleCodec.decode(Files.readString(target, StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				continue;
			}
			if (decoded.rule() != null && decoded.rule().id().equals(normalizedId)) {
				moveToDeleted(target);
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Picks the first free name, x.json.deleted, then x.json.deleted.2, .3 and so on, so earlier
	 * deletions are not overwritten.
	 */
	private static void moveToDeleted(Path target) throws IOException {
		Path deleted = target.resolveSibling(target.getFileName() + ".deleted");
		int suffix = 2;
		while (Files.exists(deleted)) {
			deleted = target.resolveSibling(target.getFileName() + ".deleted." + suffix++);
		}
		try {
			Files.move(target, deleted, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(target, deleted);
		}
	}

	/**
	 * Splits the lower-cased id at its first colon into a folder and a relative path:
	 * "Mod:bosses/Wither" maps to mod/bosses/wither.json under the directory. Without a colon, or
	 * with one at position 0, the whole id goes under invalid/, and null maps to
	 * invalid/invalid.json. Normalizing before the prefix check rejects ids such as "a:../../x"
	 * that resolve outside the directory.
	 */
	public Path resolveRuleFile(String ruleId) {
		String normalized = ruleId == null ? "invalid:invalid" : ruleId.toLowerCase(Locale.ROOT);
		int separator = normalized.indexOf(':');
		String namespace = separator > 0 ? normalized.substring(0, separator) : "invalid";
		String path = separator > 0 ? normalized.substring(separator + 1) : normalized;
		Path result = this.directory.resolve(namespace).resolve(path + ".json").normalize();
		if (!result.startsWith(this.directory)) {
			throw new IllegalArgumentException("Rule path escapes repository: " + ruleId);
		}
		return result;
	}

	/**
	 * valid() is true whenever no problem was recorded, even if no rules were found.
	 */
	public record LoadResult(Map<String, InnerVoiceRule> rules, List<Problem> problems) {
		public boolean valid() {
			return this.problems.isEmpty();
		}
	}

	public record Problem(Path file, String message) {
	}
}
