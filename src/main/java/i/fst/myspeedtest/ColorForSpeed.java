package i.fst.myspeedtest;

public class ColorForSpeed {

    public ColorForSpeed()
    {

    }

    /**
     * Dividing by 4 means a download of 12 reaches the same full green as an upload of 3.
     */
    public int downloadColor (float dSpeed)
    {
        //Scale download speed down to the upload color range
        return uploadColor(dSpeed/4);
    }

    public int uploadColor (float uSpeed)
    {
        int R,G,B;
        if(uSpeed >= 3) {
            R = 121;
            G=190;
            B=41;
        }
        else
        {
            // At 3 this line gives R=121, G=190, the solid green. At 1.6 it gives R=243, G=151.
            if(uSpeed > 1.5){
                //use gradient between red and green
                R=(int)(-87.333336f*uSpeed+383);
                G=(int)(27.333334f*uSpeed+108);
                B=41;
            }
            else
            {
                // At 0.75 this gives R=190, G=45, next to the solid red. At 1.5 it gives R=221,
                // G=96.
                if(uSpeed>0.75){
                    //use gradient between yellow and red
                    R=(int)(41.333332f*uSpeed+159);
                    G=(int)(float)(68*uSpeed-5.5);
                    B=41;
                }
                else
                {
                    //red
                    R=190;
                    G=46;
                    B=41;
                }
            }
        }

        return getIntFromColor(R,G,B);
    }

    /**
     * Lower ping is better, so the green branch takes values under 50 and red takes 150 and above.
     */
    public int pingColor (float ping){


        int R,G,B;
        if(ping < 50) {
            R = 121;
            G=190;
            B=41;
        }
        else
        {
            if(ping < 150){
                //use gradient between yellow and red

                R=(int)(float)(1*ping+55.5);
                G=(int)(float)(0*ping+210.5);
                B=41;
            }
            else
            {
                //red
                R=190;
                G=46;
                B=41;
            }
        }

        return getIntFromColor(R,G,B);
    }



    //RGB color generation
    private int getIntFromColor(int Red, int Green, int Blue){
        // Components outside 0-255 wrap after masking rather than clamp. For example, 256 becomes
        // 0.
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }
}
