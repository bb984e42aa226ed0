// Stand-in for DataFixerUpper (com.mojang.datafixers.DataFixer): the host's fixer, passed along; it holds no rules here.
package com.mojang.datafixers;

public interface DataFixer {
}
