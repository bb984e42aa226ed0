// Stand-in for DataFixerUpper (com.mojang.datafixers.types.Type): a data type descriptor; the pack only passes null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
