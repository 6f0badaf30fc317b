/*
 * Shows a splash screen whose logo image and text animate in a chain, then sends the user onward.
 * onCreate inflates the layout and starts the chain. Each animation's stop callback starts the
 * next one: the image bounces in, then the text fades in, then both fade out after a delay. When
 * the last animation stops, the activity opens the main screen if the storage read and write
 * permissions are held, or the setup screen if not. It then finishes itself so that Back does not
 * return to the splash.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.word2pdfconverter.extensions.hasPermissions

class SplashActivity : AppCompatActivity() {

    /**
     * The views are looked up lazily, so they must not be touched until setContentView in
     * setupLayout has run.
     */
    private val image by lazy { findViewById<ImageView>(R.id.image) }
    private val logoText by lazy { findViewById<TextView>(R.id.logoText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout()
        runAnimations()
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_splash)
    }

    private fun runAnimations() {
        // Both views start hidden so that nothing shows before its own animation begins; each
        // animation's start callback makes its view visible again.
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE

        bounceInLogo()
    }

    private fun bounceInLogo() {
        val duration = 400L
        ViewAnimator
            .animate(image)
            .bounceIn()
            .duration(duration)
            .onStart(AnimationListener.Start {
                image.visibility = View.VISIBLE
            })
            .onStop(AnimationListener.Stop {
                fadeInLogoText()
            })
            .start()
    }

    private fun fadeInLogoText() {
        ViewAnimator
            .animate(logoText)
            .fadeIn()
            .duration(400)
            .onStart(AnimationListener.Start {
                logoText.visibility = View.VISIBLE
            })
            .onStop(AnimationListener.Stop {
                fadeOutLogoAndText()
            })
            .start()
    }

    /**
     * The fade-out waits 500 ms before it starts. With the 400 ms phases, the whole sequence takes
     * about 400 + 400 + 500 + 400 = 1700 ms before navigation.
     */
    private fun fadeOutLogoAndText() {
        ViewAnimator
            .animate(image, logoText)
            .fadeOut()
            .startDelay(500)
            .duration(400)
            .onStop(AnimationListener.Stop {
                openNextActivity()
            })
            .start()
    }

    private fun openNextActivity() {
        if (appHasAllNecessaryPermissions())
            openMainActivity()
        else
            openSetupActivity()
    }

    private fun openSetupActivity() {
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun appHasAllNecessaryPermissions(): Boolean {
        return hasPermissions(arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        )
    }

}
