/*
 * Builds a confirmation dialog that adds only the BloodStyled interface to ConfirmScreen; the
 * constructor passes the answer callback, title and message unchanged.
 */
package dev.pridaria.flow.client;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

/** A {@link ConfirmScreen} in the mod's blood style. */
final class BloodConfirmScreen extends ConfirmScreen implements BloodStyled {

    BloodConfirmScreen(BooleanConsumer answer, Component title, Component message) {
        super(answer, title, message);
    }
}
