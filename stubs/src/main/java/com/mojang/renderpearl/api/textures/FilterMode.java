// Stand-in for Render Pearl's FilterMode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
