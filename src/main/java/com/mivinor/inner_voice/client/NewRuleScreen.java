/*
 * Shows one button per InnerVoiceRule.TargetKind in a centred grid, plus a cancel button that
 * returns to the parent. Choosing a kind builds a new rule with an unused draft ID and the saved
 * editor subtitle defaults. It then opens InnerVoiceRuleEditorScreen on that rule, passing this
 * screen's parent rather than this screen.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.MusicPolicy;
import com.mivinor.inner_voice.api.VoiceStage;
import com.mivinor.inner_voice.config.EditorSubtitleDefaults;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class NewRuleScreen extends Screen {
    private final Screen parent;

    NewRuleScreen(Screen parent) {
        super(Component.m_237115_("screen.inner_voice.choose_target_kind"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        InnerVoiceRule.TargetKind[] kinds = InnerVoiceRule.TargetKind.values();
        // Two columns when f_96543_ is below 520, else three; each button is capped at 150 and the
        // row at 470. E.g. f_96543_ 400 gives (364 - 8) / 2 = 178, capped to 150, total 308, left
        // 46.
        int columns = this.f_96543_ < 520 ? 2 : 3;
        int gap = 8;
        int buttonWidth = Math.min(150, (Math.min(this.f_96543_ - 36, 470) - gap * (columns - 1)) / columns);
        int totalWidth = buttonWidth * columns + gap * (columns - 1);
        int left = (this.f_96543_ - totalWidth) / 2;
        // Rows are 30 pixels apart and start no higher than 52; buttons fill left to right in enum
        // order.
        int top = Math.max(52, this.f_96544_ / 2 - 54);
        for (int index = 0; index < kinds.length; ++index) {
            InnerVoiceRule.TargetKind kind = kinds[index];
            int x = left + index % columns * (buttonWidth + gap);
            int y = top + index / columns * 30;
            this.m_142416_(InnerVoiceButton.create(x, y, buttonWidth, 22, kindLabel(kind), button -> this.create(kind)));
        }
        this.m_142416_(InnerVoiceButton.create(this.f_96543_ / 2 - 55, this.f_96544_ - 30, 110, 20, Component.m_237115_("gui.cancel"), button -> this.m_7379_()));
    }

    private void create(InnerVoiceRule.TargetKind kind) {
        String id = this.nextDraftId();
        // editor_defaults.json under the profile root is read on each click, so changes to it
        // reach the next new rule.
        EditorSubtitleDefaults defaults = EditorSubtitleDefaults.load(VoiceProfileManager.rootDirectory(this.f_96541_).resolve("editor_defaults.json"));
        // The rule starts with a single default stage, the loaded theme and presentation,
        // MusicPolicy.DEFAULT and an empty map.
        InnerVoiceRule rule = new InnerVoiceRule(InnerVoiceRule.CURRENT_SCHEMA_VERSION, id, kind, "", true, 0, 64.0, 32.0, 1.0, List.of(VoiceStage.defaultStage()), defaults.theme(), defaults.presentation(), MusicPolicy.DEFAULT, Map.of());
        this.f_96541_.m_91152_(new InnerVoiceRuleEditorScreen(this.parent, rule));
    }

    private String nextDraftId() {
        // Starts from the current time and counts up until the ID is absent from the rule
        // manager's snapshot; e.g. a seed of 36 gives "inner_voice:rule_10".
        long seed = System.currentTimeMillis();
        String id;
        while (InnerVoiceRuleManager.snapshot().containsKey(id = "inner_voice:rule_" + Long.toUnsignedString(seed++, 36))) {
        }
        return id;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB60B0E12);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 22, 0xFFF4F0E8);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.inner_voice.choose_target_kind_hint"), this.f_96543_ / 2, 36, 0xFF9DA4AC);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private static Component kindLabel(InnerVoiceRule.TargetKind kind) {
        // The translation key comes from the constant's name in lower case, so a constant FOO uses
        // "screen.inner_voice.kind.foo".
        return Component.m_237115_("screen.inner_voice.kind." + kind.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.parent);
    }
}
