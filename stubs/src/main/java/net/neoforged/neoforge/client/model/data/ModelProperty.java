// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.model.data.ModelProperty): a typed key of model data.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
