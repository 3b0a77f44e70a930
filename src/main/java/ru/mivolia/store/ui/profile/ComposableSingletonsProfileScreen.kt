/*
 * Provides the profile screen's loading skeleton and a refresh icon as composable lambdas kept in
 * an object. The skeleton stacks rounded SkeletonBox placeholders: a 196dp header row, a 14dp
 * spacer, two 76dp rows and a 280dp block, which comes to 642dp in all. It emits these pieces with
 * no container of its own, so the caller's layout decides how they are arranged, and a Column
 * gives the vertical order listed.
 */
package ru.mivolia.store.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.mivolia.store.ui.components.SkeletonBox

object ProfileScreenSingletons {
    // Loading placeholder for the profile content
    internal val loadingPlaceholder: @Composable (() -> Unit) = {
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(196.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This column and the right-hand box both take weight 1f, so after the 10dp gap each
            // gets half the row width. The two boxes inside split the 196dp height minus one 10dp
            // gap, so each is 93dp tall.
            Column(modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SkeletonBox(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                )
                SkeletonBox(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                )
            }
            // The right half of the header fills the full 196dp row height beside the two stacked
            // boxes.
            SkeletonBox(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(18.dp),
            )
        }
        Spacer(modifier = Modifier.height(14.dp))
        for (index in 0 until 2) {
            // The padding comes after the height, so the 10dp bottom gap sits inside the 76dp and
            // each row takes 76dp in all.
            SkeletonBox(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .padding(bottom = 10.dp),
                shape = RoundedCornerShape(18.dp),
            )
        }
        SkeletonBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp),
            shape = RoundedCornerShape(18.dp),
        )
    }
    /**
     * The null contentDescription marks this glyph as decorative for accessibility, and the
     * RowScope receiver lets it sit in a button content slot.
     */
    internal val refreshIcon: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}
