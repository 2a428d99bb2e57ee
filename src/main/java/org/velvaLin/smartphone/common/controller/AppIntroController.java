/*
 * Shows a four-slide introduction built with the material intro screen library, covering new
 * features, contact upload, app messaging and SMS. The second slide carries a message button that
 * starts a contact upload on demand. When the user completes the intro, onFinish clears the
 * first-time-intro flag in AccountDAO, so code reading that flag can tell the intro has been seen.
 * All slide content, colours and images are fixed here; changing the order of addSlide calls
 * changes the order the user sees.
 */
package org.velvaLin.smartphone.common.controller;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.os.Bundle;
import android.view.View;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.Logger;

public class AppIntroController extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the last slide fade out as the intro closes instead of simply disappearing.
        enableLastSlideAlphaExitTransition(true);

        // Replaces the back button's entering movement with a fade: it becomes visible as the user
        // swipes onto a slide.
        getBackButtonTranslationWrapper()
                .setEnterTranslation(new IViewTranslation() {
                    @Override
                    public void translate(View view, float percentage) {
                        // The swipe percentage is used directly as alpha, so 0 leaves the button
                        // invisible, 0.5 half transparent and 1 fully opaque.
                        view.setAlpha(percentage);
                    }
                });

        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.color_velvalin_blue_light)
                .buttonsColor(R.color.color_velvalin_blue)
                .image(R.drawable.image_intro_features)
                .title("New Features")
                .description("Find out what is new with this version")
                .build());

        // This slide adds a message button; tapping it starts the upload and tells the user,
        // without leaving the intro.
        addSlide(new SlideFragmentBuilder()
                        .backgroundColor(R.color.color_velvalin_blue_light)
                        .buttonsColor(R.color.color_velvalin_blue)
                        .image(R.drawable.image_intro_contact)
                        .title("Upload Your Contacts to Find Friends")
                        .description("By uploading the contacts you can easily connect with friends and family. " +
                                "You can always do this later from Contacts")
                        .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactService.getInstance().uploadContacts();
                        // The notice only confirms that the upload started; this screen never
                        // reports when it completes or whether it succeeded.
                        new AlertController(AppIntroController.this).show(false, "Upload",
                                "Contact upload has started", "OK", null, null, null);
                    }
                }, "Upload Contacts now"));

        addSlide(new SlideFragmentBuilder()
                        .backgroundColor(R.color.color_velvalin_blue_light)
                        .buttonsColor(R.color.color_velvalin_blue)
                        .image(R.drawable.image_intro_messaging)
                        .title("Encrypted App to App Messaging")
                        .description("Now you can message friends and family Worldwide")
                        .build()
                );

        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.color_velvalin_blue_light)
                .buttonsColor(R.color.color_velvalin_blue)
                .image(R.drawable.image_intro_sms)
                .title("SMS Tex Messaging")
                .description("SMS texting with cell phone carriers in the USA, Canada & many other countries worldwide")
                .build()
        );
    }

    @Override
    public void onFinish() {
        // The library's finish handling runs first, then the flag is stored.
        super.onFinish();

        Logger.log("Will mark that the user finished viewing");
        // Storing false records that the intro has been viewed through to the end; leaving early
        // does not reach this line.
        AccountDAO.getInstance().setFirstTimeIntro(false);
    }
}
