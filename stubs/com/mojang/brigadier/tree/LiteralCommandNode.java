// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a named command node with children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> {
    private final String literal;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private Command<S> command;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement == null ? source -> true : requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public String getName() {
        return literal;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    // Adds a child; a child with the same name is merged into the existing one (new command/requirement win).
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        // Brigadier keeps the existing node's requirement when merging; only this stub replaces it
        // with the new node's.
        existing.requirement = node.requirement;
        for (LiteralCommandNode<S> grandChild : node.children.values()) {
            existing.addChild(grandChild);
        }
    }
}
