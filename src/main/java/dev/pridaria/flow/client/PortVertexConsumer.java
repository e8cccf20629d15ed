package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

// common base of the port's consumers: the 1.21 interface has no endVertex or
// default colour calls left to fill in
public abstract class PortVertexConsumer implements VertexConsumer {
}
