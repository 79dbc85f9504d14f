package me.about.intro.util;

import java.util.Arrays;
import java.util.List;

/**
 * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
 */
public interface FB
{
    /**
     * What permissions we need from a Facebook user.
     */
    List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
}
