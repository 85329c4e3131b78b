package com.dratatra.maths.integrator;

/**
 * Holder for intersection tests of the scene. AugmentedRealityView keeps one but calls no test on
 * it yet, so it has no members.
 */
public class IntersectionUtils {
}
