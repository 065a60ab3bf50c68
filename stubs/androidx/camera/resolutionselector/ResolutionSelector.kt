/* Stand-in for CameraX's resolution selection (see androidx/camera/CameraX.kt): the stand-in camera's frames keep their size. */
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val strategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(s: ResolutionStrategy) = apply { strategy = s }
        fun build() = ResolutionSelector(strategy)
    }
}
