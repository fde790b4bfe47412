package commentary2

import a1.p1_2
import e0.a2_2
import e0.n0_2
import flipboard.core.R
import k0.n2_2
import k0.o_2
import k0.q3_2
import app.ui.textview.TextStyles

// Composable lambda singletons used by the commentary presenter; each skips its content
// when the composer reports nothing has changed.
object ComposableLambdas {
    /**
     * 0x51 is binary 1010001, so the masked value equals 16 only when bit 4 is set and bits 0 and
     * 6 are clear. Any other value, or i() returning false, runs the body; otherwise only F()
     * runs.
     */
    internal val loadingItemLambda: Function3<w.c_2, k0.m_2, Int, Unit> =
        r0.c_2.c(
            609502557,
            false,
            { itemScope: w.c_2, `$composer`: k0.m_2, `$changed`: Int ->
                if ((`$changed` and 0x51) != 16 || !`$composer`.i()) {
                    if (o_2.K()) {
                        // The first argument repeats the key 609502557 given to r0.c_2.c. Every
                        // lambda here keeps these two keys equal, and the source position in the
                        // string differs for each one.
                        o_2.V(
                            609502557,
                            `$changed`,
                            -1,
                            "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-1.<anonymous> (CommentaryPresenter.kt:347)"
                        )
                    }

                    // Mask 65528 is 0xFFF8. Bits 0 to 2 are clear, so text, modifier and colour
                    // are supplied. Bit 16 is also clear, so the style passed seventeenth is used;
                    // all other values take their defaults.
                    a2_2.b(
                        s1.h_2.a(R.string.loading, `$composer`, 0),
                        androidx.compose.foundation.layout.h_2.l(
                            v0.h_2.b_5,
                            0F,
                            h2.h_2.j(32),
                            0F,
                            0F,
                            13,
                            null
                        ),
                        s1.c_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, `$composer`, 0),
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        TextStyles.LoadingLabel.style(),
                        `$composer`,
                        48,
                        0,
                        65528
                    )
                    // Paired with the V call above under the same K() check, so a V call is always
                    // followed by a U call.
                    if (o_2.K()) {
                        o_2.U()
                    }
                } else {
                    `$composer`.F()
                }
            }
        ) as Function3<w.c_2, k0.m_2, Int, Unit>
    internal val spacerItemLambda: Function3<w.c_2, k0.m_2, Int, Unit> =
        r0.c_2.c(-1549653394, false, { itemScope: w.c_2, `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0x51) != 16 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        -1549653394,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-2.<anonymous> (CommentaryPresenter.kt:544)"
                    )
                }

                v.l0_2.a(androidx.compose.foundation.layout.k_2.i(v0.h_2.b_5, h2.h_2.j(48)), `$composer`, 6)
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        }) as Function3<w.c_2, k0.m_2, Int, Unit>
    internal val replyRowLambda: Function3<w.c_2, k0.m_2, Int, Unit> =
        r0.c_2.c(1573622546, false, { itemScope: w.c_2, `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0x51) != 16 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        1573622546,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-3.<anonymous> (CommentaryPresenter.kt:549)"
                    )
                }

                // Mask 1 flags the 0.0f as a default, so only v0.h_2.b_5 is passed.
                val boxModifier = androidx.compose.foundation.layout.k_2.h(
                    v0.h_2.b_5,
                    0.0f,
                    1,
                    null
                )

                // Inlined box layout: create or reuse the node, then set its measure policy,
                // composition locals and key hash before composing the content.
                `$composer`.x(733328855)
                // The same alignment feeds the measure policy through o() and the text modifier
                // through e().
                val alignment = v0.b_2.a

                val boxMeasurePolicy = androidx.compose.foundation.layout.b_2.h(
                    alignment.o(),
                    false,
                    `$composer`,
                    0
                )

                // Every x(...) opened from here on is matched by an N() at the end of this branch,
                // and D() below is matched by r().
                `$composer`.x(-1323940314)
                val compositeKeyHash = k0.j_2.a(`$composer`, 0)
                val localMap = `$composer`.o()
                val uiNode = p1.g_2.C
                val nodeFactory = uiNode.a()
                val materializer = n1.x_2.a(boxModifier)
                if (`$composer`.j() !is k0.f_2<*>) {
                    k0.j_2.c()
                }

                `$composer`.D()
                if (`$composer`.f()) {
                    `$composer`.G(nodeFactory)
                } else {
                    `$composer`.p()
                }
                val updater = q3_2.a(`$composer`)
                q3_2.b(updater, boxMeasurePolicy, uiNode.c())
                q3_2.b(updater, localMap, uiNode.e())
                val setCompositeKeyHash = uiNode.b()
                // Writes the key hash only when f() is true or the stored value differs from
                // compositeKeyHash, so an unchanged hash is not written again.
                if (updater.f() || updater.y() != compositeKeyHash) {
                    updater.q(compositeKeyHash)
                    updater.J(compositeKeyHash, setCompositeKeyHash)
                }

                // Runs only after the measure policy, locals and key hash are set through the
                // updater, and before the text below is emitted into the box.
                materializer(n2_2.a(n2_2.b(`$composer`)), `$composer`, 0)
                `$composer`.x(2058660585)
                // Mask 13 is binary 1101, so the first, third and fourth values are defaults and
                // only the 32 passed second is applied. The result is then aligned with
                // alignment.e().
                val textModifier = androidx.compose.foundation.layout.c_2.a.a(
                    androidx.compose.foundation.layout.h_2.l(
                        v0.h_2.b_5,
                        0F,
                        h2.h_2.j(32),
                        0F,
                        0F,
                        13,
                        null
                    ), alignment.e()
                )

                a2_2.b(
                    s1.h_2.a(R.string.type_your_reply_initial, `$composer`, 0),
                    textModifier,
                    s1.c_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, `$composer`, 0),
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    TextStyles.ReplyHint.style(),
                    `$composer`,
                    0,
                    0,
                    65528
                )

                // These close in reverse order of opening: N() for x(2058660585), r() for D(),
                // then N() for x(-1323940314) and N() for x(733328855). Dropping or reordering one
                // leaves the opens and closes unmatched for every group after it.
                `$composer`.N()
                `$composer`.r()
                `$composer`.N()
                `$composer`.N()
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        }) as Function3<w.c_2, k0.m_2, Int, Unit>
    /**
     * 0xb is binary 1011. The masked value equals 2 only when bit 1 is set and bits 0 and 3 are
     * clear. The body is skipped only in that case and when i() is true.
     */
    internal val commentIconLambda: Function2<k0.m_2, Int, Unit> =
        r0.c_2.c(-1542574183, false, { `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        -1542574183,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-4.<anonymous> (CommentaryPresenter.kt:584)"
                    )
                }

                // Mask 4 flags only the third value, the null, as a default. The painter, the
                // empty string and the tint from p1_2.b.h() are supplied.
                n0_2.a(
                    s1.f_2.d(R.drawable.ic_blnc_comment, `$composer`, 0),
                    "",
                    null,
                    p1_2.b.h(),
                    `$composer`,
                    3128,
                    4
                )
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        }) as Function2<k0.m_2, Int, Unit>

    /**
     * This lambda and the text lambdas after it pass mask 131070 (0x1FFFE, bits 1 to 16 set). Only
     * the string is supplied, and every other value, including the null style, takes its default.
     */
    internal val confirmDeleteLambda: Function2<k0.m_2, Int, Unit> = r0.c_2.c(
        590573528,
        false
    ) { `$composer`: k0.m_2, `$changed`: Int ->
        if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
            if (o_2.K()) {
                o_2.V(
                    590573528,
                    `$changed`,
                    -1,
                    "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-5.<anonymous> (CommentaryPresenter.kt:709)"
                )
            }

            a2_2.b(
                s1.h_2.a(R.string.are_you_sure, `$composer`, 0),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                `$composer`,
                0,
                0,
                131070
            )
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            `$composer`.F()
        }
    } as Function2<k0.m_2, Int, Unit>
    internal val removeCommentLambda: Function2<k0.m_2, Int, Unit> = r0.c_2.c(
        1491641463,
        false
    ) { `$composer`: k0.m_2, `$changed`: Int ->
        if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
            if (o_2.K()) {
                o_2.V(
                    1491641463,
                    `$changed`,
                    -1,
                    "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-6.<anonymous> (CommentaryPresenter.kt:712)"
                )
            }

            a2_2.b(
                s1.h_2.a(R.string.remove_comment_alert_message, `$composer`, 0),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                `$composer`,
                0,
                0,
                131070
            )
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            `$composer`.F()
        }
    } as Function2<k0.m_2, Int, Unit>
    internal val toxicTitleLambda: Function2<k0.m_2, Int, Unit> = r0.c_2.c(
        634388544,
        false
    ) { `$composer`: k0.m_2, `$changed`: Int ->
        if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
            if (o_2.K()) {
                o_2.V(
                    634388544,
                    `$changed`,
                    -1,
                    "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-7.<anonymous> (CommentaryPresenter.kt:738)"
                )
            }

            a2_2.b(
                s1.h_2.a(R.string.toxic_comment_confirmation_title, `$composer`, 0),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                `$composer`,
                0,
                0,
                131070
            )
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            `$composer`.F()
        }
    } as Function2<k0.m_2, Int, Unit>
    /**
     * This shows the same are_you_sure text as confirmDeleteLambda and areYouSureLambda. Only the
     * key and the position in the trace string differ, so the three are not interchangeable by
     * key.
     */
    internal val confirmActionLambda: Function2<k0.m_2, Int, Unit> = r0.c_2.c(
        -439735213,
        false
    ) { `$composer`: k0.m_2, `$changed`: Int ->
        if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
            if (o_2.K()) {
                o_2.V(
                    -439735213,
                    `$changed`,
                    -1,
                    "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-8.<anonymous> (CommentaryPresenter.kt:762)"
                )
            }

            a2_2.b(
                s1.h_2.a(R.string.are_you_sure, `$composer`, 0),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                `$composer`,
                0,
                0,
                131070
            )
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            `$composer`.F()
        }
    } as Function2<k0.m_2, Int, Unit>
    internal val blockUserLambda: ((k0.m_2, Int) -> Unit) =
        r0.c_2.c(-270483628, false) { `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        -270483628,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-9.<anonymous> (CommentaryPresenter.kt:765)"
                    )
                }

                a2_2.b(
                    s1.h_2.a(R.string.block_user_alert_message, `$composer`, 0),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    131070
                )
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        } as ((k0.m_2, Int) -> Unit)
    internal val areYouSureLambda: ((k0.m_2, Int) -> Unit) =
        r0.c_2.c(-1218710303, false) { `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        -1218710303,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-10.<anonymous> (CommentaryPresenter.kt:784)"
                    )
                }

                a2_2.b(
                    s1.h_2.a(R.string.are_you_sure, `$composer`, 0),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    131070
                )
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        } as ((k0.m_2, Int) -> Unit)
    internal val reportAuthorLambda: ((k0.m_2, Int) -> Unit) =
        r0.c_2.c(-317642368, false) { `$composer`: k0.m_2, `$changed`: Int ->
            if ((`$changed` and 0xb) != 2 || !`$composer`.i()) {
                if (o_2.K()) {
                    o_2.V(
                        -317642368,
                        `$changed`,
                        -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-11.<anonymous> (CommentaryPresenter.kt:787)"
                    )
                }

                a2_2.b(
                    s1.h_2.a(R.string.report_author_alert_message, `$composer`, 0),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    131070
                )
                if (o_2.K()) {
                    o_2.U()
                }
            } else {
                `$composer`.F()
            }
        } as ((k0.m_2, Int) -> Unit)
}
