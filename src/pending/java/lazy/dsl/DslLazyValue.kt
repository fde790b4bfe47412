/*
 * On the first read of value, applies the DSL to a new CmpConfigDsl and builds CmpConfig; later
 * reads return that cached instance.
 */
package lazy.dsl

import cmp.CmpConfig
import cmp.dsl.CmpConfigDsl

public class DslLazyValue(private val cmpDsl: CmpConfigDsl.() -> Unit) : Lazy<CmpConfig> {
  private var cached: CmpConfig? = null

  override val value: CmpConfig
    get() {
      if (cached == null) {
        cached = CmpConfigDsl().apply(cmpDsl).build()
      }
      return cached!!
    }

  override fun isInitialized(): Boolean = cached != null
}
