/*
 * Wraps a DSL block in a Lazy that builds CmpConfig on demand.
 */
package lazy.dsl

import cmp.CmpConfig
import cmp.dsl.CmpConfigDsl

public fun lazy(dsl: CmpConfigDsl.() -> Unit) : Lazy<CmpConfig> {
  return DslLazyValue(dsl)
}
