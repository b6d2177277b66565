package com.renvafen.fodiye;

final class AttrResources
{
    private AttrResources()
    {
    }

    static final class Styleable
    {
        /** adjust, heightRatio, ratioTarget, widthRatio: indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
